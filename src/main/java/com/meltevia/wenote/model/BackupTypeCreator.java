/*
 * Reads a Backup.Type back from the constant name written as a string; valueOf throws on an
 * unknown or null name.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class BackupTypeCreator implements Parcelable.Creator<Backup.Type> {
    @Override
    public Backup.Type createFromParcel(Parcel in) {
        return Backup.Type.valueOf(in.readString());
    }

    @Override
    public Backup.Type[] newArray(int size) {
        return new Backup.Type[size];
    }
}
