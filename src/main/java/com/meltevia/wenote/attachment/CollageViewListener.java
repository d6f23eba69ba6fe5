package com.meltevia.wenote.attachment;

/**
 * Told which cell of a CollageView was tapped, by its index in the attachment list.
 */
public interface CollageViewListener {
    void onImageViewClicked(int index);
}
