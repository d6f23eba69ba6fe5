package com.meltevia.wenote.section;

import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.note.NoteListView;

/**
 * The space above and below the cards of a note list. It is full-width in every layout (see
 * SpacerItem), so the host and its layout type need not be kept.
 */
public class SpacingSection extends SpacerItem {

    public SpacingSection(NoteListView host, int height, LayoutType layoutType) {
        super(height);
    }
}
