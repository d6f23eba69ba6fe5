/*
 * Rebuilds an InputPasswordDialogType from a Parcel by reading the constant's name, so the writer
 * must store name(); an unknown name makes valueOf throw IllegalArgumentException.
 */
package com.meltevia.wenote.password;

import android.os.Parcel;
import android.os.Parcelable;

final class InputPasswordDialogTypeCreator implements Parcelable.Creator<InputPasswordDialogType> {
    @Override
    public InputPasswordDialogType createFromParcel(Parcel in) {
        return InputPasswordDialogType.valueOf(in.readString());
    }

    @Override
    public InputPasswordDialogType[] newArray(int size) {
        return new InputPasswordDialogType[size];
    }
}
