/*
 * Reusable delete of tab trash entries synced strictly before the bound timestamp: with 1000
 * bound, an entry at 999 goes and one at 1000 stays.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TabInfoTrashPurge extends SharedSQLiteStatement {
    final TabInfoDaoImpl dao;

    TabInfoTrashPurge(TabInfoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM tab_info_trash WHERE synced_timestamp < ?";
    }
}
