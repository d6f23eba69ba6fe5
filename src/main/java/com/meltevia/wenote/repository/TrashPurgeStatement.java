/*
 * Reusable delete of trash entries whose synced timestamp is strictly below the bound value; an
 * entry equal to it is kept.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TrashPurgeStatement extends SharedSQLiteStatement {
    final NoteDaoImpl dao;

    TrashPurgeStatement(NoteDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM trash WHERE synced_timestamp < ?";
    }
}
