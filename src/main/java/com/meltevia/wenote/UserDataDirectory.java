package com.meltevia.wenote;

import java.io.File;

/**
 * Directories of user data under the app's external files directory. directory is the name of
 * the directory, also used inside backup and sync zip files.
 */
public enum UserDataDirectory {
    Attachment("attachment"),
    Recording("recording"),
    Extract("extract"),
    RestoreAttachment("restore_attachment"),
    RestoreRecording("restore_recording"),
    Mic("mic"),
    Camera("camera");

    public final String directory;

    UserDataDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * The full path, ending with File.separator. Null while there is no external storage.
     */
    public String get() {
        String externalDirPath = AppUtils.getExternalDirPath();
        if (externalDirPath == null) {
            return null;
        }
        return externalDirPath + directory + File.separator;
    }
}
