/*
 * Reusable delete that removes every config row with the bound widget id, which may be none, one
 * or several rows.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class NoteListConfigWidgetDelete extends SharedSQLiteStatement {
    final NoteListConfigDaoImpl dao;

    NoteListConfigWidgetDelete(NoteListConfigDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM note_list_config WHERE app_widget_id = ?";
    }
}
