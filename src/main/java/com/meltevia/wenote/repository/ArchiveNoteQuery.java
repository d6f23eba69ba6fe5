/*
 * Holds a reusable SQL update that archives one note by id, clearing its trashed state, trash time
 * and pin, and setting its sync time.
 */
package com.meltevia.wenote.repository;

import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomDatabase;

class ArchiveNoteQuery extends SharedSQLiteStatement {

    final NoteDaoImpl dao;

    ArchiveNoteQuery(NoteDaoImpl noteDao, RoomDatabase database) {
        super(database);
        dao = noteDao;
    }

    @Override
    public String createQuery() {
        // The caller binds synced_timestamp at index 1 and the note id at index 2.
        return "UPDATE plain_note SET archived = 1, trashed = 0, trashed_timestamp = 0, pinned = "
                + "0, synced_timestamp = ? WHERE id = ?";
    }
}
