/*
 * Compares two snapshots of the three-section search list so that DiffUtil can dispatch the
 * smallest set of changes. Each Snapshot flattens its sections into positions. locate maps a
 * position back to a section, an index and a row kind. Both areItemsTheSame and areContentsTheSame
 * locate the old and the new position before comparing. Notes match by plain-note id, state rows
 * by section state, and headers by section alone.
 */
package com.meltevia.wenote.search;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.Note;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

/**
 * Diffs a searchable note list of three sections against the previous snapshot: the notes (one
 * loading/empty row while not LOADED), then the archived notes and the trashed notes, each under
 * a header row while that header is shown. A changed keyword rebinds every note and state row, so
 * the highlight and the empty text follow the keyword.
 */
public class NotesDiff extends DiffUtil.Callback {
    /**
     * These are the row kinds that Snapshot.locate returns. Two rows can match only when their
     * kinds and their sections agree.
     */
    private static final int ROW_NOTE = 0;
    private static final int ROW_STATE = 1;
    private static final int ROW_HEADER = 2;

    private final Snapshot newSnapshot;
    private final Snapshot oldSnapshot;
    private final boolean keywordChanged;

    public NotesDiff(List<Note> notes, List<Note> oldNotes,
                     List<Note> archivedNotes, List<Note> oldArchivedNotes,
                     List<Note> trashedNotes, List<Note> oldTrashedNotes,
                     boolean archiveShown, boolean oldArchiveShown,
                     boolean trashShown, boolean oldTrashShown,
                     Section.State notesState, Section.State oldNotesState,
                     Section.State archiveState, Section.State oldArchiveState,
                     Section.State trashState, Section.State oldTrashState,
                     String keyword, String oldKeyword) {
        newSnapshot = new Snapshot(notes, archivedNotes, trashedNotes, archiveShown, trashShown,
                notesState, archiveState, trashState);
        oldSnapshot = new Snapshot(oldNotes, oldArchivedNotes, oldTrashedNotes, oldArchiveShown,
                oldTrashShown, oldNotesState, oldArchiveState, oldTrashState);
        // Any change of keyword, including to or from null, marks every note row and every state
        // row as changed in areContentsTheSame.
        keywordChanged = !AppUtils.equalsNullSafe(keyword, oldKeyword);
    }

    /**
     * The rows of one state of the list. Each section is {@code [header] (notes | one state row)}.
     */
    private static class Snapshot {
        /**
         * Each array is indexed by section: 0 for notes, 1 for archive, 2 for trash. Section 0's
         * header flag is always false.
         */
        final List<Note>[] lists;
        final boolean[] headers;
        final Section.State[] states;

        @SuppressWarnings("unchecked")
        Snapshot(List<Note> notes, List<Note> archivedNotes, List<Note> trashedNotes,
                 boolean archiveShown, boolean trashShown,
                 Section.State notesState, Section.State archiveState, Section.State trashState) {
            lists = new List[]{notes, archivedNotes, trashedNotes};
            headers = new boolean[]{false, archiveShown, trashShown};
            states = new Section.State[]{notesState, archiveState, trashState};
        }

        private int contentRows(int section) {
            // A section that is not LOADED shows one state row whatever its list holds. For
            // example, state EMPTY with 5 notes still gives 1 row.
            return states[section] == Section.State.LOADED ? lists[section].size() : 1;
        }

        int size() {
            int size = 0;
            for (int i = 0; i < 3; i++) {
                // Example: notes LOADED with 2, archive header shown with 3 loaded, trash hidden
                // and LOADED with 0 gives 2 + (1 + 3) + 0 = 6 rows.
                size += (headers[i] ? 1 : 0) + contentRows(i);
            }
            return size;
        }

        /**
         * Fills out[0] with the section, out[1] with the index in that section's notes, and
         * returns the kind of the row.
         */
        int locate(int position, int[] out) {
            // Trace with the 6-row example at position 3: section 0 has 2 rows, so position
            // becomes 1. In section 1 the header takes one more, leaving 0, and 0 < 3 gives
            // ROW_NOTE at archive index 0.
            for (int i = 0; i < 3; i++) {
                out[0] = i;
                if (headers[i]) {
                    if (position == 0) return ROW_HEADER;
                    position--;
                }
                int rows = contentRows(i);
                if (position < rows) {
                    out[1] = position;
                    return states[i] == Section.State.LOADED ? ROW_NOTE : ROW_STATE;
                }
                position -= rows;
            }
            // This is reached only for a position at or past size().
            throw new IndexOutOfBoundsException();
        }

        Note note(int[] at) {
            return lists[at[0]].get(at[1]);
        }
    }

    @Override
    public int getOldListSize() {
        return oldSnapshot.size();
    }

    @Override
    public int getNewListSize() {
        return newSnapshot.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldAt = new int[2];
        int[] newAt = new int[2];
        int oldKind = oldSnapshot.locate(oldItemPosition, oldAt);
        int newKind = newSnapshot.locate(newItemPosition, newAt);
        // A row never matches a row of another kind or another section. A note that moves from
        // notes to archive is therefore a removal plus an insertion.
        if (oldKind != newKind || oldAt[0] != newAt[0]) {
            return false;
        }
        if (newKind == ROW_NOTE) {
            // Notes are the same item when their plain-note ids are equal, even if their text
            // changed.
            return oldSnapshot.note(oldAt).getPlainNote().getId() == newSnapshot.note(newAt).getPlainNote().getId();
        }
        if (newKind == ROW_STATE) {
            // A state row stays the same item only while its section's state is unchanged.
            return oldSnapshot.states[oldAt[0]] == newSnapshot.states[newAt[0]];
        }
        return true;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        int[] oldAt = new int[2];
        int[] newAt = new int[2];
        int oldKind = oldSnapshot.locate(oldItemPosition, oldAt);
        int newKind = newSnapshot.locate(newItemPosition, newAt);
        if (oldKind == ROW_NOTE && newKind == ROW_NOTE) {
            // An equal note is still reported as changed after a keyword change, so the row is
            // bound again against the new keyword.
            return !keywordChanged && oldSnapshot.note(oldAt).equals(newSnapshot.note(newAt));
        }
        // Header rows never count as changed. State rows change only with the keyword.
        return oldKind != ROW_STATE || !keywordChanged;
    }
}
