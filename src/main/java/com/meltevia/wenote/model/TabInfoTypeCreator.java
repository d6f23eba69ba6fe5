/*
 * Rebuilds a TabInfo.Type from a Parcel by reading one string and looking up the constant with
 * that name. The writing side must therefore have written the constant's name as a string.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class TabInfoTypeCreator implements Parcelable.Creator<TabInfo.Type> {

    @Override
    public TabInfo.Type createFromParcel(Parcel source) {
        // Enum.valueOf throws IllegalArgumentException for a string that names no constant, and
        // NullPointerException for a null string.
        return TabInfo.Type.valueOf(source.readString());
    }

    @Override
    public TabInfo.Type[] newArray(int size) {
        return new TabInfo.Type[size];
    }
}
