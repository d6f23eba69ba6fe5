package com.meltevia.wenote.trash;

import androidx.recyclerview.widget.GridLayoutManager;

import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Span sizes for the Grid layout: a note takes one column; every other row (spacing, message,
 * loading or empty view) takes the whole width.
 */
class GridSpanLookup extends GridLayoutManager.SpanSizeLookup {
    private final NoteListView host;
    private final GridLayoutManager gridLayoutManager;

    GridSpanLookup(NoteListView host, GridLayoutManager gridLayoutManager) {
        this.host = host;
        this.gridLayoutManager = gridLayoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        Section section = host.getSectionedAdapter().getSectionForPosition(position);
        if (section instanceof NoteSection && section.getState() == Section.State.LOADED) {
            return 1;
        }
        return gridLayoutManager.getSpanCount();
    }
}
