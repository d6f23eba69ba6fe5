package com.meltevia.wenote.attachment;

import com.meltevia.wenote.model.Attachment;

/**
 * A new attachment handed to the editor. originalFilePath (also read as originalPath) is the
 * path of the drawing it replaces, or null for a new attachment.
 */
public class AttachmentResult {
    public final Attachment attachment;
    public final String originalFilePath;
    public final String originalPath;

    private AttachmentResult(Attachment attachment, String originalFilePath) {
        this.attachment = attachment;
        this.originalFilePath = originalFilePath;
        this.originalPath = originalFilePath;
    }

    public static AttachmentResult create(Attachment attachment, String originalFilePath) {
        return new AttachmentResult(attachment, originalFilePath);
    }

    /**
     * Same as create.
     */
    public static AttachmentResult newInstance(Attachment attachment, String originalFilePath) {
        return create(attachment, originalFilePath);
    }
}
