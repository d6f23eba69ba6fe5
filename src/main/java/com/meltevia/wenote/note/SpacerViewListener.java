package com.meltevia.wenote.note;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs once before a new spacer is first drawn and makes it full-span in a staggered grid.
 */
class SpacerViewListener implements ViewTreeObserver.OnPreDrawListener {

    private final NoteSection.SpacerViewHolder holder;
    private final NoteSection section;
    private final View view;

    SpacerViewListener(NoteSection.SpacerViewHolder holder, NoteSection section, View view) {
        this.holder = holder;
        this.section = section;
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        if (FullSpanHelper.applyFullSpan(holder.itemView)) {
            section.host.invalidateSpanAssignments();
        }
        return true;
    }
}
