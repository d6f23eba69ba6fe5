/*
 * Recreates Trash objects from a Parcel through the Trash parcel constructor, and allocates Trash
 * arrays.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class TrashCreator implements Parcelable.Creator<Trash> {
    @Override
    public Trash createFromParcel(Parcel in) {
        return new Trash(in);
    }

    @Override
    public Trash[] newArray(int size) {
        return new Trash[size];
    }
}
