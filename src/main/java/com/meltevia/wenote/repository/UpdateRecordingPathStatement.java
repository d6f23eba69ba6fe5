/*
 * Shared UPDATE that RecordingDaoImpl uses for updateRecordingName. It writes the bound string
 * into recording.path for one id, with path at index 1 and id at index 2.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateRecordingPathStatement extends SharedSQLiteStatement {
    final RecordingDaoImpl database;
    UpdateRecordingPathStatement(RecordingDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE recording SET 'path' = ? WHERE id = ?";
        return _query;
    }
}
