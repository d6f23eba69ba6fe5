package com.meltevia.wenote.color;

/**
 * Receives the colour chosen in ColorPickerDialogFragment, with the position the dialog was
 * opened for.
 */
public interface ColorPickerListener {
    void onColorSelected(int position, int color);
}
