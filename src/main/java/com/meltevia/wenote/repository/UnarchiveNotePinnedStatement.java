/*
 * Unarchives a plain_note row and sets its pinned flag at the same time; it binds pinned, then
 * synced_timestamp, then the row id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UnarchiveNotePinnedStatement extends SharedSQLiteStatement {
    UnarchiveNotePinnedStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        return "UPDATE plain_note SET archived = 0, pinned = ?, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
