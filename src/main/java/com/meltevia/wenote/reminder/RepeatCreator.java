/*
 * Rebuilds a Repeat from a parcel by passing one read string to valueOf, which expects the stored
 * constant name and throws on an unknown one.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

final class RepeatCreator implements Parcelable.Creator<Repeat> {

    @Override
    public Repeat createFromParcel(Parcel source) {
        return Repeat.valueOf(source.readString());
    }

    @Override
    public Repeat[] newArray(int size) {
        return new Repeat[size];
    }

}
