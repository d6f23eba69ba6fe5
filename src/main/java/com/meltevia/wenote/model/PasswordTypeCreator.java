/*
 * Unparcels a Password.Type from its constant name stored as a string; valueOf throws when the
 * name is unknown or null.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PasswordTypeCreator implements Parcelable.Creator<Password.Type> {
    @Override
    public Password.Type createFromParcel(Parcel in) {
        return Password.Type.valueOf(in.readString());
    }

    @Override
    public Password.Type[] newArray(int size) {
        return new Password.Type[size];
    }
}
