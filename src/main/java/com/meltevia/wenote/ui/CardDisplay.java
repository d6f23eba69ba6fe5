package com.meltevia.wenote.ui;

/**
 * What a note card shows when a note has both text and attachments.
 */
public enum CardDisplay {
    TextAndAttachment,
    PreferText,
    PreferAttachment
}
