/*
 * Shared UPDATE that sets the path column of one recording row. Bind the new path at index 1 and
 * the recording id at index 2.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class RecordingPathStatement extends SharedSQLiteStatement {
    final RecordingDaoImpl database;
    RecordingPathStatement(RecordingDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE recording SET 'path' = ? WHERE id = ?";
        return _query;
    }
}
