/*
 * Reusable update of one tab's position by id; order is a SQL keyword, so the column name is
 * quoted.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TabInfoOrderUpdate extends SharedSQLiteStatement {
    final TabInfoDaoImpl dao;

    TabInfoOrderUpdate(TabInfoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "UPDATE tab_info SET 'order' = ? WHERE id = ?";
    }
}
