/*
 * Gives DiffUtil the old and new trash list as a flat row sequence computed from flags, message
 * info, state and note lists rather than from stored rows. size counts the rows, and rowKind maps
 * a position back to its kind, and for note rows to the note index, by walking the optional top
 * and message rows first. Item identity compares note ids and state; content checks compare whole
 * notes and message info and treat the other rows as unchanged.
 */
package com.meltevia.wenote.trash;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.message.MessageInfo;
import com.meltevia.wenote.model.Note;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Diffs the rows of the trash list against the previous snapshot. The rows are, in order: the top
 * spacing (when enabled), the message (when visible), the notes (or one loading/empty row when
 * the section is not LOADED), and the bottom spacing (when enabled).
 */
class DiffCallback extends DiffUtil.Callback {
    /**
     * Row kinds returned by rowKind; only their distinctness matters.
     */
    private static final int ROW_TOP = 0;
    private static final int ROW_MESSAGE = 1;
    private static final int ROW_NOTE = 2;
    private static final int ROW_STATE = 3;
    private static final int ROW_BOTTOM = 4;

    private final boolean topShown;
    private final boolean oldTopShown;
    private final boolean bottomShown;
    private final boolean oldBottomShown;
    private final List<Note> notes;
    private final List<Note> oldNotes;
    private final MessageInfo messageInfo;
    private final MessageInfo oldMessageInfo;
    private final Section.State state;
    private final Section.State oldState;

    DiffCallback(boolean topShown, boolean oldTopShown, boolean bottomShown, boolean oldBottomShown,
                 List<Note> notes, List<Note> oldNotes, MessageInfo messageInfo, MessageInfo oldMessageInfo,
                 Section.State state, Section.State oldState) {
        this.topShown = topShown;
        this.oldTopShown = oldTopShown;
        this.bottomShown = bottomShown;
        this.oldBottomShown = oldBottomShown;
        this.notes = notes;
        this.oldNotes = oldNotes;
        this.messageInfo = messageInfo;
        this.oldMessageInfo = oldMessageInfo;
        this.state = state;
        this.oldState = oldState;
    }

    /**
     * A message that exists but is hidden takes no row.
     */
    private static boolean messageShown(MessageInfo info) {
        return info != null && info.isVisible();
    }

    /**
     * Any state other than LOADED, such as loading or empty, collapses the notes to a single
     * placeholder row, whatever the list holds.
     */
    private static int noteRows(Section.State state, List<Note> notes) {
        return state == Section.State.LOADED ? notes.size() : 1;
    }

    private static int size(boolean top, MessageInfo info, Section.State state, List<Note> notes, boolean bottom) {
        // For example, top shown, message hidden, 3 loaded notes and bottom shown give 1 + 0 + 3 +
        // 1 = 5 rows.
        return (top ? 1 : 0) + (messageShown(info) ? 1 : 0) + noteRows(state, notes) + (bottom ? 1 : 0);
    }

    /**
     * Returns the kind of the row at position; for a note row, index[0] is set to its index.
     */
    private static int rowKind(int position, boolean top, MessageInfo info, Section.State state,
                               List<Note> notes, int[] index) {
        // Each optional row that is present takes position 0 and shifts the rest down by one.
        if (top) {
            if (position == 0) return ROW_TOP;
            position--;
        }
        if (messageShown(info)) {
            if (position == 0) return ROW_MESSAGE;
            position--;
        }
        int rows = noteRows(state, notes);
        // With the 5 rows above, position 4 becomes 3 after the top row, which is not below the 3
        // note rows, so it is the bottom row.
        if (position < rows) {
            // In the placeholder case this is 0, and callers do not use it.
            index[0] = position;
            return state == Section.State.LOADED ? ROW_NOTE : ROW_STATE;
        }
        // Any position after the note rows is the bottom row.
        return ROW_BOTTOM;
    }

    @Override
    public int getOldListSize() {
        return size(oldTopShown, oldMessageInfo, oldState, oldNotes, oldBottomShown);
    }

    @Override
    public int getNewListSize() {
        return size(topShown, messageInfo, state, notes, bottomShown);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldIndex = new int[1];
        int[] newIndex = new int[1];
        int oldKind = rowKind(oldItemPosition, oldTopShown, oldMessageInfo, oldState, oldNotes, oldIndex);
        int newKind = rowKind(newItemPosition, topShown, messageInfo, state, notes, newIndex);
        // Different kinds never match, so a loading row turning into notes is a removal plus
        // insertions.
        if (oldKind != newKind) {
            return false;
        }
        if (newKind == ROW_NOTE) {
            // Notes are identified by the id of their plain note, so an edited note keeps its row.
            return oldNotes.get(oldIndex[0]).getPlainNote().getId() == notes.get(newIndex[0]).getPlainNote().getId();
        }
        if (newKind == ROW_STATE) {
            // Both rows are ROW_STATE here, so neither state is LOADED; the rows match only when
            // the state is unchanged, so going from loading to empty gives a new row.
            return oldState == state;
        }
        // Top, message and bottom rows occur at most once each, so the same kind means the same
        // item.
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldIndex = new int[1];
        int[] newIndex = new int[1];
        int oldKind = rowKind(oldItemPosition, oldTopShown, oldMessageInfo, oldState, oldNotes, oldIndex);
        int newKind = rowKind(newItemPosition, topShown, messageInfo, state, notes, newIndex);
        // Whole-note equals decides whether a matched note row needs rebinding.
        if (newKind == ROW_NOTE && oldKind == ROW_NOTE) {
            return oldNotes.get(oldIndex[0]).equals(notes.get(newIndex[0]));
        }
        if (newKind == ROW_MESSAGE) {
            // Reached only for matched rows, where the old row was a message too, so both message
            // infos are non-null.
            return messageInfo.equals(oldMessageInfo);
        }
        // Spacing rows have no content, and a matched state row already has an equal state.
        return true;
    }
}
