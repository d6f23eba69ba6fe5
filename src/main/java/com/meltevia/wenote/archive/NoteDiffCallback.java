/*
 * Compares two snapshots of the archive list for DiffUtil. Each position is first mapped to a row
 * kind by rowKind, which also gives the note index through a one-element array. The size methods
 * and rowKind must therefore agree on one row layout. Note rows match by the plain note's id and
 * compare contents with Note.equals.
 */
package com.meltevia.wenote.archive;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.model.Note;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Diffs the rows of the archive list against the previous snapshot. The rows are, in order: the
 * top spacer (when shown), the notes (or one loading/empty row when the section is not LOADED),
 * and the bottom spacer (when shown).
 */
class NoteDiffCallback extends DiffUtil.Callback {
    /**
     * These values only tell the row kinds apart, so they just have to differ from one another.
     */
    private static final int ROW_TOP = 0;
    private static final int ROW_NOTE = 1;
    private static final int ROW_STATE = 2;
    private static final int ROW_BOTTOM = 3;

    private final boolean topShown;
    private final boolean oldTopShown;
    private final boolean bottomShown;
    private final boolean oldBottomShown;
    private final List<Note> notes;
    private final List<Note> oldNotes;
    private final Section.State state;
    private final Section.State oldState;

    NoteDiffCallback(boolean topShown, boolean oldTopShown, boolean bottomShown, boolean oldBottomShown,
                     List<Note> notes, List<Note> oldNotes, Section.State state, Section.State oldState) {
        this.topShown = topShown;
        this.oldTopShown = oldTopShown;
        this.bottomShown = bottomShown;
        this.oldBottomShown = oldBottomShown;
        this.notes = notes;
        this.oldNotes = oldNotes;
        this.state = state;
        this.oldState = oldState;
    }

    private static int noteRows(Section.State state, List<Note> notes) {
        // A section that is not LOADED shows one loading or empty row, so 5 notes while loading
        // count as 1 row.
        return state == Section.State.LOADED ? notes.size() : 1;
    }

    /**
     * Returns the kind of the row at position; for a note row, index[0] is set to its index.
     */
    private static int rowKind(int position, boolean top, Section.State state, List<Note> notes, int[] index) {
        // With the top spacer shown and 3 loaded notes, position 0 is the top row, positions 1 to
        // 3 become note indices 0 to 2, and position 4 is the bottom row.
        if (top) {
            if (position == 0) return ROW_TOP;
            position--;
        }
        if (position < noteRows(state, notes)) {
            index[0] = position;
            return state == Section.State.LOADED ? ROW_NOTE : ROW_STATE;
        }
        return ROW_BOTTOM;
    }

    @Override
    public int getOldListSize() {
        return (oldTopShown ? 1 : 0) + noteRows(oldState, oldNotes) + (oldBottomShown ? 1 : 0);
    }

    @Override
    public int getNewListSize() {
        return (topShown ? 1 : 0) + noteRows(state, notes) + (bottomShown ? 1 : 0);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldIndex = new int[1];
        int[] newIndex = new int[1];
        int oldKind = rowKind(oldItemPosition, oldTopShown, oldState, oldNotes, oldIndex);
        int newKind = rowKind(newItemPosition, topShown, state, notes, newIndex);
        // A change of kind, such as a loading row turning into a note, is a different item, so
        // DiffUtil removes the old row and inserts the new one.
        if (oldKind != newKind) {
            return false;
        }
        if (newKind == ROW_NOTE) {
            return oldNotes.get(oldIndex[0]).getPlainNote().getId() == notes.get(newIndex[0]).getPlainNote().getId();
        }
        if (newKind == ROW_STATE) {
            // A switch from loading to empty replaces the state row instead of rebinding it.
            return oldState == state;
        }
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldIndex = new int[1];
        int[] newIndex = new int[1];
        int oldKind = rowKind(oldItemPosition, oldTopShown, oldState, oldNotes, oldIndex);
        int newKind = rowKind(newItemPosition, topShown, state, notes, newIndex);
        // DiffUtil asks about contents only for rows it has already found to be the same item, so
        // spacer and state rows never count as changed.
        if (oldKind == ROW_NOTE && newKind == ROW_NOTE) {
            return oldNotes.get(oldIndex[0]).equals(notes.get(newIndex[0]));
        }
        return true;
    }
}
