package com.meltevia.wenote.note.layout;

import com.meltevia.wenote.Layout;

/**
 * Receives the layout chosen in LayoutPickerDialog.
 */
public interface NoteLayoutHost {

    void onLayoutChanged(Layout layout);
}
