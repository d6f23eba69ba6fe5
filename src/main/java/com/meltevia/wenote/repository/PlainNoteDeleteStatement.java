/*
 * Reusable statement that deletes the plain note row whose id is bound as its single parameter.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class PlainNoteDeleteStatement extends SharedSQLiteStatement {
    final NoteDaoImpl dao;

    PlainNoteDeleteStatement(NoteDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM plain_note WHERE id = ?";
    }
}
