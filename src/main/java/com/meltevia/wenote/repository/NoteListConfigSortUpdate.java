/*
 * Reusable update that sets the sort code on every config row with a given widget id; parameter 1
 * is the code, parameter 2 the widget id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class NoteListConfigSortUpdate extends SharedSQLiteStatement {
    final NoteListConfigDaoImpl dao;

    NoteListConfigSortUpdate(NoteListConfigDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "UPDATE note_list_config SET sort_info = ? WHERE app_widget_id = ?";
    }
}
