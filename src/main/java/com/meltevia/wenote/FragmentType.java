/*
 * The list a note came from, passed between screens as a Parcelable by writing the constant's name
 * and reading it back with valueOf.
 */
package com.meltevia.wenote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The note list a note was opened from.
 */
public enum FragmentType implements Parcelable {
    Notes,
    Archive,
    Trash,
    Backup;

    public static final Parcelable.Creator<FragmentType> CREATOR = new Parcelable.Creator<FragmentType>() {
        @Override
        public FragmentType createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // parcels depend on the constant names staying as they are.
            return FragmentType.valueOf(source.readString());
        }

        @Override
        public FragmentType[] newArray(int size) {
            return new FragmentType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
