/*
 * Shared UPDATE that sets locked and synced_timestamp on one plain_note row. Bind locked at index
 * 1, synced_timestamp at 2 and id at 3.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateLockedStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;

    UpdateLockedStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET locked = ?, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
