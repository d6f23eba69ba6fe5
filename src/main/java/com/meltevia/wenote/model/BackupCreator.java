/*
 * Recreates Backup objects from a Parcel via the Backup parcel constructor and allocates Backup
 * arrays of a given size.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class BackupCreator implements Parcelable.Creator<Backup> {
    @Override
    public Backup createFromParcel(Parcel in) {
        return new Backup(in);
    }

    @Override
    public Backup[] newArray(int size) {
        return new Backup[size];
    }
}
