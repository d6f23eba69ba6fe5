/*
 * Recreates Password objects from a Parcel through the Password parcel constructor and allocates
 * Password arrays.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PasswordCreator implements Parcelable.Creator<Password> {
    @Override
    public Password createFromParcel(Parcel in) {
        return new Password(in);
    }

    @Override
    public Password[] newArray(int size) {
        return new Password[size];
    }
}
