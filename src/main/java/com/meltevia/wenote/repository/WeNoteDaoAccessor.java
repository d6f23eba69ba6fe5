/*
 * Enum singleton that reaches the recording DAO of the shared WeNoteRoomDatabase instance and
 * deletes directory files whose names match no recording.
 */
package com.meltevia.wenote.repository;

import java.io.File;

public enum WeNoteDaoAccessor {
    INSTANCE;

    public boolean hasSyncRecord(String key) {
        return WeNoteRoomDatabase.getInstance().recordingDao().existsByName(key);
    }

    public void addSyncRecord(String key) {
        WeNoteRoomDatabase.getInstance().recordingDao().prefixRecordingNames(key);
    }

    /**
     * Deletes the files of directory that no recording refers to.
     */
    public void deleteOrphanFiles(String directory) {
        File[] files = new File(directory).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Subdirectories are skipped, and each file costs one existsByName lookup.
            if (file.isFile() && !hasSyncRecord(file.getName())) {
                file.delete();
            }
        }
    }
}
