package com.meltevia.wenote.gesture;

/**
 * Told when the user asks to leave read mode and edit, by a double tap.
 */
public interface EditRequestListener {
    void edit();
}
