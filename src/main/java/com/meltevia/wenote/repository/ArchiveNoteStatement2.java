/*
 * Room shared UPDATE that archives one plain_note row and clears trashed, trashed_timestamp and
 * pinned. synced_timestamp binds at index 1 and the row id at index 2.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ArchiveNoteStatement2 extends SharedSQLiteStatement {
    final NoteDaoImpl database;
    ArchiveNoteStatement2(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET archived = 1, trashed = 0, trashed_timestamp = 0, pinned = 0, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
