/*
 * Shared UPDATE that replaces body and searched_string on one plain_note row and leaves
 * synced_timestamp untouched. Bind body at 1, searched_string at 2 and id at 3.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateNoteBodyStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;

    UpdateNoteBodyStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET body = ?, searched_string = ? WHERE id = ?";
        return _query;
    }
}
