package com.meltevia.wenote.note;

import android.view.View;
import android.view.ViewTreeObserver;

import com.meltevia.wenote.WeNoteOptions;

/**
 * Runs once before a header is drawn after the layout switched to StaggeredGrid: makes it
 * full-span and records the layout it was bound for.
 */
class HeaderLayoutListener implements ViewTreeObserver.OnPreDrawListener {

    private final NoteSection section;
    private final View view;
    private final NoteSection.HeaderViewHolder holder;

    HeaderLayoutListener(NoteSection section, View view, NoteSection.HeaderViewHolder holder) {
        this.section = section;
        this.view = view;
        this.holder = holder;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        holder.lastLayout = WeNoteOptions.INSTANCE.getLayout(section.host.getLayoutType());
        if (FullSpanHelper.applyFullSpan(view)) {
            section.host.invalidateSpanAssignments();
        }
        return true;
    }
}
