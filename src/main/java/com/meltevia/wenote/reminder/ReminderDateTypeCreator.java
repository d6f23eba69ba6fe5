/*
 * Rebuilds a ReminderDate.Type from a parcel by reading one string and passing it to valueOf, so
 * the writer must have stored the constant's name; an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

final class ReminderDateTypeCreator implements Parcelable.Creator<ReminderDate.Type> {

    @Override
    public ReminderDate.Type createFromParcel(Parcel source) {
        return ReminderDate.Type.valueOf(source.readString());
    }

    @Override
    public ReminderDate.Type[] newArray(int size) {
        return new ReminderDate.Type[size];
    }

}
