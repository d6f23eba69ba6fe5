/*
 * Reads the constant name written to the parcel and returns the matching NoteSection.Type; an
 * unknown name makes valueOf throw IllegalArgumentException.
 */
package com.meltevia.wenote.note;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a NoteSection.Type back from its constant name.
 */
class TypeCreator implements Parcelable.Creator<NoteSection.Type> {

    @Override
    public NoteSection.Type createFromParcel(Parcel in) {
        return NoteSection.Type.valueOf(in.readString());
    }

    @Override
    public NoteSection.Type[] newArray(int size) {
        return new NoteSection.Type[size];
    }
}
