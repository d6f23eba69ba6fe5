package com.meltevia.wenote.repository;

import com.meltevia.wenote.model.Attachment;

import java.util.List;

/**
 * The attachment table apart from the notes: the file bookkeeping of AttachmentStore and
 * AttachmentFileRepository. Notes read and write their attachments through NoteDao.
 */
public abstract class AttachmentDao {
    public abstract boolean existsByName(String name);

    public abstract List<Attachment> getAllAttachments();

    public abstract void updateAttachmentPath(long attachmentId, String path);

    /**
     * Points every attachment at directory + its name, in one transaction in the implementation.
     */
    public void updateDirectory(String directory) {
        for (Attachment attachment : getAllAttachments()) {
            updateAttachmentPath(attachment.getId(), directory + attachment.getName());
        }
    }
}
