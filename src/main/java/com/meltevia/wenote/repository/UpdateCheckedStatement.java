/*
 * Shared UPDATE that sets checked and synced_timestamp on one plain_note row. Bind checked at
 * index 1, synced_timestamp at 2 and id at 3.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateCheckedStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;
    UpdateCheckedStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET checked = ?, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
