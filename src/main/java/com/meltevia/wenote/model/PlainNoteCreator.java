package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PlainNote through its Parcel constructor. newArray slots start null.
 */
final class PlainNoteCreator implements Parcelable.Creator<PlainNote> {
    @Override
    public PlainNote createFromParcel(Parcel in) {
        return new PlainNote(in);
    }

    @Override
    public PlainNote[] newArray(int size) {
        return new PlainNote[size];
    }
}
