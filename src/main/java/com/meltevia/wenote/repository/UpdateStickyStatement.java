/*
 * Sets a plain_note row's sticky flag and sticky icon; it binds sticky, sticky_icon,
 * synced_timestamp and then the row id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateStickyStatement extends SharedSQLiteStatement {
    UpdateStickyStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        return "UPDATE plain_note SET sticky = ?, sticky_icon = ?, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
