/*
 * Takes a plain_note row out of the trash by zeroing trashed and trashed_timestamp; it binds
 * synced_timestamp first and the row id second.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class RestoreNoteStatement extends SharedSQLiteStatement {
    RestoreNoteStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        return "UPDATE plain_note SET trashed = 0, trashed_timestamp = 0, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
