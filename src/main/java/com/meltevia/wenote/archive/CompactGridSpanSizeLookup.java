package com.meltevia.wenote.archive;

import androidx.recyclerview.widget.GridLayoutManager;

import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Span sizes for the CompactGrid layout: the same rule as the Grid layout, where a note takes one
 * column and every other row (spacing, message, loading or empty view) takes the whole width.
 */
class CompactGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final NoteListView host;
    private final GridLayoutManager gridLayoutManager;

    CompactGridSpanSizeLookup(NoteListView host, GridLayoutManager gridLayoutManager) {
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
