/*
 * Tells the icon grid how many columns each adapter position spans. It asks the dialog's sectioned
 * adapter on every call, so the answer follows the adapter's current sections.
 */
package com.meltevia.wenote.sticky;

import androidx.recyclerview.widget.GridLayoutManager;

import com.meltevia.wenote.section.SpacerItem;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * Category headers and the closing spacer take a whole row of the icon grid; each icon takes one
 * cell.
 */
class StickyIconSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final StickyIconDialogFragment dialog;
    private final GridLayoutManager layoutManager;

    StickyIconSpanSizeLookup(StickyIconDialogFragment dialog, GridLayoutManager layoutManager) {
        this.dialog = dialog;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        SectionedRecyclerViewAdapter adapter = dialog.getIconAdapter();
        // A header, or a position inside a SpacerItem section, takes every column (for example 5
        // with a span count of 5) so that it fills a row; anything else is one icon cell.
        if (adapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER
                || adapter.getSectionForPosition(position) instanceof SpacerItem) {
            return layoutManager.getSpanCount();
        }
        return 1;
    }

}
