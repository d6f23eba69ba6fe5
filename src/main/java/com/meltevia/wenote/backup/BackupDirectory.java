package com.meltevia.wenote.backup;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * The folders under the backup root. Databases are kept per backup id; attachment and recording
 * files are shared by name across backups.
 */
public enum BackupDirectory implements Parcelable {
    Database("Database"),
    Attachment("Attachment"),
    Recording("Recording"),
    Export("Export"),
    Import("Import");

    public static final Parcelable.Creator<BackupDirectory> CREATOR = new BackupDirectoryCreator();

    public final String directory;

    BackupDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * The full path with a trailing separator, so file names can be appended directly.
     */
    public String get() {
        return BackupUtils.getBackupDirectory() + directory + File.separator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
