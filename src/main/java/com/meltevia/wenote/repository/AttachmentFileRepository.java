package com.meltevia.wenote.repository;

import java.io.File;

/**
 * Attachment file bookkeeping against the live database; the attachment twin of
 * WeNoteDaoAccessor. Runs on the caller's thread.
 */
public enum AttachmentFileRepository {
    INSTANCE;

    /**
     * Whether an attachment with this file name is in the database.
     */
    public boolean exists(String name) {
        return WeNoteRoomDatabase.getInstance().attachmentDao().existsByName(name);
    }

    /**
     * Points every attachment's path at directory + its file name.
     */
    public void addSyncRecord(String directory) {
        WeNoteRoomDatabase.getInstance().attachmentDao().updateDirectory(directory);
    }

    /**
     * Deletes the files of directory that no attachment refers to.
     */
    public void deleteOrphanFiles(String directory) {
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !exists(file.getName())) {
                file.delete();
            }
        }
    }
}
