/*
 * Flattens the current and the last dashboard state into two row lists with one shared builder, so
 * DiffUtil can match rows by kind and, for notes, by uuid. Both lists are built once in the
 * constructor; after that the callback reads only them, not the lists it was given. Each non-note
 * kind occurs at most once per list, which is why an equal kind alone makes two such rows the same
 * row.
 */
package com.meltevia.wenote.note;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.message.MessageInfo;
import com.meltevia.wenote.model.Note;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Compares the dashboard rows now shown with the last snapshot. The rows are, in adapter order:
 * the pinned spacing, the message banner, the pinned section (header, then its notes when LOADED
 * or one state row otherwise), the normal section likewise, and the normal spacing.
 */
class NotesDiffCallback extends DiffUtil.Callback {

    private final List<Row> newRows = new ArrayList<>();
    private final List<Row> oldRows = new ArrayList<>();
    /**
     * Above 1 the list is a grid, which turns on the moved-card rule in areContentsTheSame.
     */
    private final int spanCount;

    NotesDiffCallback(boolean pinnedSpacingVisible, boolean lastPinnedSpacingVisible,
                      boolean normalSpacingVisible, boolean lastNormalSpacingVisible,
                      List<Note> pinnedNotes, List<Note> lastPinnedNotes,
                      List<Note> normalNotes, List<Note> lastNormalNotes,
                      MessageInfo messageInfo, MessageInfo lastMessageInfo,
                      boolean pinnedHeader, boolean lastPinnedHeader,
                      boolean normalHeader, boolean lastNormalHeader,
                      Section.State pinnedState, Section.State lastPinnedState,
                      Section.State normalState, Section.State lastNormalState,
                      int spanCount) {
        this.spanCount = spanCount;
        addRows(newRows, pinnedSpacingVisible, normalSpacingVisible, pinnedNotes, normalNotes,
                messageInfo, pinnedHeader, normalHeader, pinnedState, normalState);
        addRows(oldRows, lastPinnedSpacingVisible, lastNormalSpacingVisible, lastPinnedNotes, lastNormalNotes,
                lastMessageInfo, lastPinnedHeader, lastNormalHeader, lastPinnedState, lastNormalState);
    }

    private static void addRows(List<Row> rows, boolean pinnedSpacingVisible, boolean normalSpacingVisible,
                                List<Note> pinnedNotes, List<Note> normalNotes, MessageInfo messageInfo,
                                boolean pinnedHeader, boolean normalHeader,
                                Section.State pinnedState, Section.State normalState) {
        // Example: pinned spacing hidden, no message, a pinned header with two LOADED notes a and
        // b, and a normal header whose state is LOADING give PINNED_HEADER, NOTE a, NOTE b,
        // NORMAL_HEADER, then state row 5.
        if (pinnedSpacingVisible) {
            rows.add(new Row(Row.PINNED_SPACING, null, null));
        }
        if (messageInfo != null && messageInfo.isVisible()) {
            rows.add(new Row(Row.MESSAGE, null, messageInfo));
        }
        addSectionRows(rows, Row.PINNED_HEADER, pinnedHeader, pinnedNotes, pinnedState);
        addSectionRows(rows, Row.NORMAL_HEADER, normalHeader, normalNotes, normalState);
        if (normalSpacingVisible) {
            rows.add(new Row(Row.NORMAL_SPACING, null, null));
        }
    }

    private static void addSectionRows(List<Row> rows, int headerKind, boolean header, List<Note> notes,
                                       Section.State state) {
        if (header) {
            rows.add(new Row(headerKind, null, null));
        }
        // A null state counts as loaded, so notes must then be non-null; in every other state the
        // notes are not read.
        if (state == null || state == Section.State.LOADED) {
            for (Note note : notes) {
                rows.add(new Row(Row.NOTE, note.getPlainNote().getUuid(), note));
            }
        } else {
            // One state row (loading, failed or empty) stands for the whole content.
            rows.add(new Row(headerKind + 1, null, state));
        }
    }

    @Override
    public int getOldListSize() {
        return oldRows.size();
    }

    @Override
    public int getNewListSize() {
        return newRows.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Row oldRow = oldRows.get(oldItemPosition);
        Row newRow = newRows.get(newItemPosition);
        if (oldRow.kind != newRow.kind) {
            return false;
        }
        if (oldRow.kind == Row.NOTE) {
            // Notes match only on an equal non-null uuid, so two notes without a uuid are always
            // treated as a removal and an insertion.
            return oldRow.key != null && oldRow.key.equals(newRow.key);
        }
        // Spacing, message, header and state rows occur once per kind in each list, so an equal
        // kind is enough.
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Row oldRow = oldRows.get(oldItemPosition);
        Row newRow = newRows.get(newItemPosition);
        // Spacing and header rows carry no content, and DiffUtil compares contents only after
        // areItemsTheSame matched a row of the same kind, so these rows are never bound again.
        if (oldRow.content == null) {
            return newRow.content == null;
        }
        // Positions count over the whole list, so a row inserted above shifts every later grid
        // card and binds it again even when its content is unchanged.
        if (spanCount > 1 && oldRow.kind == Row.NOTE && oldItemPosition != newItemPosition) {
            // A grid card that moved may change column; it is bound again at its new place.
            return false;
        }
        // Message rows compare their MessageInfo, state rows the Section.State constant and note
        // rows the Note, each with its own equals.
        return oldRow.content.equals(newRow.content);
    }

    private static class Row {
        static final int PINNED_SPACING = 0;
        static final int MESSAGE = 1;
        static final int PINNED_HEADER = 2;
        // PINNED_HEADER + 1: pinned state row
        static final int NORMAL_HEADER = 4;
        // NORMAL_HEADER + 1: normal state row
        static final int NORMAL_SPACING = 6;
        static final int NOTE = 7;

        final int kind;
        /**
         * Key holds the uuid for note rows and null for the rest; content is the Note, the
         * MessageInfo, the Section.State or null.
         */
        final String key;
        final Object content;

        Row(int kind, String key, Object content) {
            this.kind = kind;
            this.key = key;
            this.content = content;
        }
    }
}
