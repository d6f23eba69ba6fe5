package com.meltevia.wenote.repository;

import com.meltevia.wenote.model.Attachment;

import java.util.List;

/**
 * The attachments of the notes database in one file (a local backup or an export copy), opened
 * through DatabaseRegistry.
 */
public final class AttachmentStore {
    private final String databaseFile;

    private AttachmentStore(String databaseFile) {
        this.databaseFile = databaseFile;
    }

    public static AttachmentStore forDatabase(String databaseFile) {
        return new AttachmentStore(databaseFile);
    }

    private AttachmentDao attachmentDao() {
        return DatabaseRegistry.INSTANCE.getDatabase(databaseFile).attachmentDao();
    }

    public List<Attachment> getAll() {
        return attachmentDao().getAllAttachments();
    }

    /**
     * Points every attachment's path at directory + its file name.
     */
    public void updateDirectory(String directory) {
        attachmentDao().updateDirectory(directory);
    }
}
