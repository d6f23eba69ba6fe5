/*
 * Reads one boolean from the first column of the first row of a TabInfoDaoImpl query, keeping the
 * statement for repeated calls and releasing it on finalize.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

class BooleanQuery implements Callable<Boolean> {
    final TabInfoDaoImpl dao;
    final RoomSQLiteQuery statement;

    BooleanQuery(TabInfoDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    protected void finalize() {
        this.statement.release();
    }

    @Override
    public Boolean call() {
        Cursor query = DBUtil.query(this.dao.database, this.statement, false);
        Boolean result;
        try {
            // Null covers both an empty result and a NULL value.
            result = null;
            if (query.moveToFirst()) {
                Integer value = query.isNull(0) ? null : Integer.valueOf(query.getInt(0));
                if (value != null) {
                    // Any nonzero integer counts as true: 1 or 5 give true, 0 gives false.
                    result = value.intValue() != 0;
                }
            }
        } finally {
            query.close();
        }
        return result;
    }
}
