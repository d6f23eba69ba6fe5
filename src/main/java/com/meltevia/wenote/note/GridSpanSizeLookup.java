package com.meltevia.wenote.note;

import androidx.recyclerview.widget.GridLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * Grid layout: each note card takes one column; headers, banners, spacers and the empty or
 * loading views take the whole row.
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final NoteListView host;
    private final GridLayoutManager layoutManager;

    public GridSpanSizeLookup(NoteListView host, GridLayoutManager layoutManager) {
        this.host = host;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        SectionedRecyclerViewAdapter adapter = host.getSectionedAdapter();
        if (adapter.getSectionForPosition(position) instanceof NoteSection
                && adapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_LOADED) {
            return 1;
        }
        return layoutManager.getSpanCount();
    }
}
