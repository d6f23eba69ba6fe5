package com.meltevia.wenote.attachment;

/**
 * Told the quality picked in AttachmentQualityDialog.
 */
public interface AttachmentQualityListener {
    void onAttachmentQualityChanged(AttachmentQuality quality);
}
