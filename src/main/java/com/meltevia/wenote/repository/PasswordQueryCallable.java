/*
 * Runs the password query for PasswordDaoImpl's LiveData and maps the first row, if there is one,
 * to a Password; the tracker runs it again after changes to the password table.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

import java.util.concurrent.Callable;

class PasswordQueryCallable implements Callable<Password> {

    PasswordQueryCallable(PasswordDaoImpl dao, RoomSQLiteQuery statement) {
        this.owner = dao;
        this.query = statement;
    }

    @Override
    protected void finalize() {
        // The one query object is reused on every run, so it goes back to the pool only when this
        // callable is finalized.
        query.release();
    }

    @Override
    public Password call() {
        // It queries through the owning DAO's database, and the finally block closes the cursor
        // after each run while keeping the query for the next one.
        Cursor cursor = DBUtil.query(this.owner.database, this.query, false);
        try {
            int id = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int passwordValue = CursorUtil.getColumnIndexOrThrow(cursor, "value");
            int passwordType = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int syncedTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "synced_timestamp");
            // This stays null when the table is empty, so observers then receive null.
            Password password = null;
            if (cursor.moveToFirst()) {
                // Row fields are passed as id, decoded type, value and synced timestamp, which is
                // not the column order of the table.
                password = new Password(cursor.getLong(id),
                        PasswordTypeMap.fromCode(cursor.getInt(passwordType)),
                        cursor.getString(passwordValue),
                        cursor.getLong(syncedTimestamp));
            }
            return password;
        } finally {
            cursor.close();
        }
    }

    final PasswordDaoImpl owner;
    final RoomSQLiteQuery query;
}
