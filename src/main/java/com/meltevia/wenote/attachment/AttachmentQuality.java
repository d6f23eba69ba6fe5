package com.meltevia.wenote.attachment;

import com.meltevia.wenote.R;

/**
 * How far photos and chosen images are scaled down when they become attachments: the longer
 * side is limited to maxSize pixels. Best keeps the original size. Stored in WeNoteOptions by
 * name.
 */
public enum AttachmentQuality {
    Low(R.string.attachment_quality_low, 1024),
    Good(R.string.attachment_quality_good, 2048),
    Best(R.string.attachment_quality_best, 0);

    public final int stringResourceId;
    /**
     * 0 means no limit.
     */
    public final int maxSize;

    AttachmentQuality(int stringResourceId, int maxSize) {
        this.stringResourceId = stringResourceId;
        this.maxSize = maxSize;
    }
}
