/*
 * Rebuilds a BackupDirectory for Android parceling by passing the string read from the parcel to
 * BackupDirectory.valueOf, and sizes arrays on request.
 */
package com.meltevia.wenote.backup;

import android.os.Parcel;
import android.os.Parcelable;

final class BackupDirectoryCreator implements Parcelable.Creator<BackupDirectory> {

    @Override
    public BackupDirectory createFromParcel(Parcel source) {
        return BackupDirectory.valueOf(source.readString());
    }

    @Override
    public BackupDirectory[] newArray(int size) {
        // The returned array has every slot null.
        return new BackupDirectory[size];
    }
}
