/*
 * Clears the archived flag of one plain_note row and updates its sync time; it binds
 * synced_timestamp first and the row id second.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UnarchiveNoteStatement extends SharedSQLiteStatement {
    UnarchiveNoteStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        return "UPDATE plain_note SET archived = 0, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
