package com.meltevia.wenote.note;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Compact grid layout: spans as in the grid layout, one column per note card.
 */
public class CompactGridSpanSizeLookup extends GridSpanSizeLookup {

    public CompactGridSpanSizeLookup(NoteListView host, GridLayoutManager layoutManager) {
        super(host, layoutManager);
    }
}
