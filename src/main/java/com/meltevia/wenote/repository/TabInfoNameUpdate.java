/*
 * Reusable update that renames one tab by id; parameters are the name, the synced timestamp, then
 * the tab id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TabInfoNameUpdate extends SharedSQLiteStatement {
    final TabInfoDaoImpl dao;

    TabInfoNameUpdate(TabInfoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "UPDATE tab_info SET name = ?, synced_timestamp = ? WHERE id = ?";
    }
}
