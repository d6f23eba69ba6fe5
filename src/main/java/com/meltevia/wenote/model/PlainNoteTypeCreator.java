/*
 * Rebuilds PlainNote.Type values from a Parcel; an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class PlainNoteTypeCreator implements Parcelable.Creator<PlainNote.Type> {
    @Override
    public PlainNote.Type createFromParcel(Parcel in) {
        // Decodes by constant name, as PlainNote.Type.writeToParcel writes it.
        return PlainNote.Type.valueOf(in.readString());
    }

    @Override
    public PlainNote.Type[] newArray(int size) {
        return new PlainNote.Type[size];
    }
}
