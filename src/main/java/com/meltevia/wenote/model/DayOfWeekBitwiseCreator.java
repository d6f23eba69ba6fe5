/*
 * Recreates DayOfWeekBitwise objects from a Parcel through its parcel constructor and allocates
 * arrays for lists of them.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class DayOfWeekBitwiseCreator implements Parcelable.Creator<DayOfWeekBitwise> {
    @Override
    public DayOfWeekBitwise createFromParcel(Parcel in) {
        return new DayOfWeekBitwise(in);
    }

    @Override
    public DayOfWeekBitwise[] newArray(int size) {
        return new DayOfWeekBitwise[size];
    }
}
