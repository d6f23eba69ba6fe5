package com.meltevia.wenote.note;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.model.Note;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * The screen that hosts NoteSection lists. NoteSection asks it for its notes, the list state and
 * the listeners on every bind.
 */
public interface NoteListView {

    /**
     * How a card shows its reminder: not at all, the time only, or the active date with or
     * without the time.
     */
    enum ReminderDisplayMode {
        GONE, TIME, ACTIVE_DATE_AND_TIME, ACTIVE_DATE_OR_TIME
    }

    Context getContext();

    List<Note> getSectionNotes(NoteSection section);

    RecyclerView getRecyclerView();

    SectionedRecyclerViewAdapter getSectionedAdapter();

    LayoutType getLayoutType();

    int getSpacerHeight(NoteSection section);

    int getHeaderTopPadding(NoteSection section);

    /**
     * Header text of a section of type Notes. Null clears it.
     */
    CharSequence getHeaderText(NoteSection section);

    /**
     * The note last opened in the editor. Its card is highlighted once, then this is cleared.
     */
    Note getCurrentNote();

    void setCurrentNote(Note note);

    boolean isLabelVisible();

    /**
     * True forces the selected check on the card at this position.
     */
    boolean isItemSelected(NoteSection section, int position);

    /**
     * A date that the reminder icon is judged against, or 0 for none.
     */
    long getActiveDateTimestamp(NoteSection section);

    ReminderDisplayMode getReminderDisplayMode();

    NoteSectionListener getItemListener();

    boolean isSelectionMode();

    /**
     * Read once per card, when its view holder is created.
     */
    boolean isLongClickSupported();

    /**
     * Click listener of the empty view, or null when it is not clickable.
     */
    View.OnClickListener getFooterClickListener();

    void onFooterBound(NoteSection.FooterViewHolder holder);

    /**
     * Called when headers or spacers turned full-span in a staggered grid after they were laid
     * out.
     */
    void invalidateSpanAssignments();
}
