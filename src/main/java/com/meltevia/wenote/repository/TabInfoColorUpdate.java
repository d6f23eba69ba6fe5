/*
 * Reusable update of one tab's colour fields by id, binding in order the colour index, the custom
 * colour, the synced timestamp and the tab id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TabInfoColorUpdate extends SharedSQLiteStatement {
    final TabInfoDaoImpl dao;

    TabInfoColorUpdate(TabInfoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "UPDATE tab_info SET color_index = ?, custom_color = ?, synced_timestamp = ? WHERE id = ?";
    }
}
