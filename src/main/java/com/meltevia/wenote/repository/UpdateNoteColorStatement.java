/*
 * Sets a plain_note row's color index and custom color; it binds color_index, custom_color,
 * synced_timestamp and then the row id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateNoteColorStatement extends SharedSQLiteStatement {
    UpdateNoteColorStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        return "UPDATE plain_note SET color_index = ?, custom_color = ?, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
