/*
 * Runs the password query behind PasswordRepoDaoImpl's LiveData and turns the first row, if any,
 * into a Password; the invalidation tracker calls it again whenever the password table changes.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

import java.util.concurrent.Callable;

class PasswordQueryCallableAlt implements Callable<Password> {

    PasswordQueryCallableAlt(PasswordRepoDaoImpl dao, RoomSQLiteQuery statement) {
        this.owner = dao;
        this.query = statement;
    }

    @Override
    protected void finalize() {
        // The query outlives each call because it is reused, so it is released only when this
        // object is finalized.
        query.release();
    }

    @Override
    public Password call() {
        // It queries through the owning DAO's database, and each run closes its cursor in finally
        // while leaving the query for reuse.
        Cursor queryResult = DBUtil.query(this.owner.database, this.query, false);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(queryResult, "id");
            int valueIndex = CursorUtil.getColumnIndexOrThrow(queryResult, "value");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(queryResult, "type");
            int syncedTimestampIndex = CursorUtil.getColumnIndexOrThrow(queryResult, "synced_timestamp");
            // An empty table leaves this null, and observers receive null.
            Password password = null;
            if (queryResult.moveToFirst()) {
                // The type is decoded from its stored int code, and the constructor takes it
                // before the text value.
                password = new Password(queryResult.getLong(idIndex),
                        PasswordTypeMap.fromCode(queryResult.getInt(typeIndex)),
                        queryResult.getString(valueIndex),
                        queryResult.getLong(syncedTimestampIndex));
            }
            return password;
        } finally {
            queryResult.close();
        }
    }

    final PasswordRepoDaoImpl owner;
    final RoomSQLiteQuery query;
}
