package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

/**
 * How a reminder repeats. None goes with Reminder.Type.None; NotRepeat is a one-time reminder.
 */
public enum Repeat implements Parcelable {

    None(0, R.string.does_not_repeat, R.string.does_not_repeat),
    NotRepeat(1, R.string.does_not_repeat, R.string.does_not_repeat),
    Daily(2, R.string.daily, R.string.every_n_days_template),
    Weekly(3, R.string.weekly, R.string.every_n_weeks_template),
    Monthly(4, R.string.monthly, R.string.every_n_months_template),
    Yearly(5, R.string.yearly, R.string.every_n_years_template);

    public static final Creator<Repeat> CREATOR = new RepeatCreator();

    /**
     * Stored in the reminder_repeat column; never change a code once used.
     */
    public final int code;

    public final int stringResourceId;

    /**
     * Takes the repeat frequency as its one argument.
     */
    public final int templateStringResourceId;

    Repeat(int code, int stringResourceId, int templateStringResourceId) {
        this.code = code;
        this.stringResourceId = stringResourceId;
        this.templateStringResourceId = templateStringResourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

}
