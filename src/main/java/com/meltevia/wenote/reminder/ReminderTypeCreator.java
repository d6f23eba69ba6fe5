/*
 * Rebuilds a Reminder.Type from a parcel by passing one read string to valueOf, so the writer must
 * have stored the constant name; an unknown name throws IllegalArgumentException.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

final class ReminderTypeCreator implements Parcelable.Creator<Reminder.Type> {

    @Override
    public Reminder.Type createFromParcel(Parcel source) {
        return Reminder.Type.valueOf(source.readString());
    }

    @Override
    public Reminder.Type[] newArray(int size) {
        return new Reminder.Type[size];
    }

}
