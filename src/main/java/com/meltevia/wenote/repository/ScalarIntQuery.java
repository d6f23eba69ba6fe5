/*
 * Reads a single integer from the first column of the first row of a NoteDaoImpl query, keeping
 * the statement for repeated calls and releasing it on finalize.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

class ScalarIntQuery implements Callable<Integer> {
    final NoteDaoImpl dao;
    final RoomSQLiteQuery statement;

    ScalarIntQuery(NoteDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    protected void finalize() {
        this.statement.release();
    }

    @Override
    public Integer call() {
        Cursor query = DBUtil.query(this.dao.database, this.statement, false);
        try {
            // Null means either no row or a NULL value; a stored 0 comes back as 0.
            return query.moveToFirst() && !query.isNull(0) ? Integer.valueOf(query.getInt(0)) : null;
        } finally {
            query.close();
        }
    }
}
