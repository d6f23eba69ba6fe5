package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds TabInfoTrash through its Parcel constructor. newArray slots start null.
 */
final class TabInfoTrashCreator implements Parcelable.Creator<TabInfoTrash> {
    @Override
    public TabInfoTrash createFromParcel(Parcel in) {
        return new TabInfoTrash(in);
    }

    @Override
    public TabInfoTrash[] newArray(int size) {
        return new TabInfoTrash[size];
    }
}
