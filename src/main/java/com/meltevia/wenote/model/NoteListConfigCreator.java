/*
 * Recreates NoteListConfig objects from a Parcel via its parcel constructor, and allocates arrays
 * of them for unparcelled lists.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NoteListConfigCreator implements Parcelable.Creator<NoteListConfig> {
    @Override
    public NoteListConfig createFromParcel(Parcel in) {
        return new NoteListConfig(in);
    }

    @Override
    public NoteListConfig[] newArray(int size) {
        return new NoteListConfig[size];
    }
}
