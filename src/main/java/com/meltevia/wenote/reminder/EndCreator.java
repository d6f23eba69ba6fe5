/*
 * Rebuilds an End from the constant name read from a parcel; valueOf throws when the name matches
 * no End constant.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

final class EndCreator implements Parcelable.Creator<End> {

    @Override
    public End createFromParcel(Parcel source) {
        return End.valueOf(source.readString());
    }

    @Override
    public End[] newArray(int size) {
        return new End[size];
    }

}
