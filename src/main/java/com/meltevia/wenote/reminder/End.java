/*
 * Lists the ways a reminder's repetition can end. Each constant holds two string resources: one
 * for the closed spinner row and one for the drop-down list. Parcelling writes only the constant
 * name.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

public enum End implements Parcelable {

    Forever(R.string.forever, R.string.forever),
    Until(R.string.until, R.string.until_a_date),
    ;

    End(int stringResourceId, int dropDownStringResourceId) {
        this.stringResourceId = stringResourceId;
        this.dropDownStringResourceId = dropDownStringResourceId;
    }

    public static final Creator<End> CREATOR = new EndCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because only name() is written, reading the value back relies on valueOf, so renaming a
        // constant breaks restoring values parcelled before the rename.
        dest.writeString(name());
    }

    public final int stringResourceId;

    public final int dropDownStringResourceId;

}
