/*
 * Reusable delete that removes the tab trash entries whose uuid equals the bound value.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TabInfoTrashDelete extends SharedSQLiteStatement {
    final TabInfoDaoImpl dao;

    TabInfoTrashDelete(TabInfoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM tab_info_trash WHERE uuid = ?";
    }
}
