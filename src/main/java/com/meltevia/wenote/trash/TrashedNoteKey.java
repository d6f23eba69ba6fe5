/*
 * Immutable pair of a note id and its trashed timestamp, built by TrashFragment when restoring
 * notes and passed to purgeNotes by the undo action.
 */
package com.meltevia.wenote.trash;

public class TrashedNoteKey {

    public final long id;

    public final long trashedTimestamp;

    private TrashedNoteKey(long id, long trashedTimestamp) {
        this.id = id;
        this.trashedTimestamp = trashedTimestamp;
    }

    public static TrashedNoteKey create(long id, long trashedTimestamp) {
        return new TrashedNoteKey(id, trashedTimestamp);
    }
}
