/*
 * Gives Room access to the password table through PasswordInsertionAdapter2,
 * DeleteAllPasswordsStatement and PasswordQueryCallableAlt. observeAll registers the callable with
 * the invalidation tracker, so the LiveData runs the query again after each change to the password
 * table. getCurrent does the same first-row mapping once and returns null for an empty table.
 * insert and deleteAll each run in their own transaction and commit only when their statement
 * returns.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

public final class PasswordRepoDaoImpl extends PasswordDao {
    /**
     * This field is package-private so that PasswordQueryCallableAlt can run its query against the
     * same database.
     */
    final RoomDatabase database;
    private final SharedSQLiteStatement deleteStatement;
    private final EntityInsertionAdapter<Password> insertionAdapter;

    public PasswordRepoDaoImpl(RoomDatabase db) {
        this.database = db;
        this.insertionAdapter = new PasswordInsertionAdapter2(this, db);
        this.deleteStatement = new DeleteAllPasswordsStatement(this, db);
    }

    @Override
    public LiveData<Password> observeAll() {
        // The callable takes ownership of the acquired query and releases it in finalize, and
        // false means the query runs outside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"password"}, false, new PasswordQueryCallableAlt(this, RoomSQLiteQuery.acquire("SELECT * FROM password", 0)));
    }

    @Override
    public Password getCurrent() {
        // The query has no bind arguments and goes back to the pool in finally, after the cursor
        // is closed.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM password", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor current = DBUtil.query(this.database, statement, false);
        try {
            // Looking up indexes by name makes a missing column throw instead of reading a wrong
            // position.
            int id = CursorUtil.getColumnIndexOrThrow(current, "id");
            int value = CursorUtil.getColumnIndexOrThrow(current, "value");
            int type = CursorUtil.getColumnIndexOrThrow(current, "type");
            int syncedTimestamp = CursorUtil.getColumnIndexOrThrow(current, "synced_timestamp");
            Password password = null;
            // Only the first row is read; if the table is empty, null is returned.
            if (current.moveToFirst()) {
                password = new Password(current.getLong(id),
                        PasswordTypeMap.fromCode(current.getInt(type)),
                        current.getString(value),
                        current.getLong(syncedTimestamp));
            }
            return password;
        } finally {
            current.close();
            statement.release();
        }
    }

    @Override
    public long insert(Password password) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // This returns the row id of the written row, and because the adapter uses INSERT OR
            // REPLACE, an existing id is overwritten.
            long result = this.insertionAdapter.insertAndReturnId(password);
            this.database.setTransactionSuccessful();
            return result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it, so the shared
        // statement is returned even when the delete throws.
        SupportSQLiteStatement statement = this.deleteStatement.acquire();
        this.database.beginTransaction();
        try {
            // The number of removed rows is ignored.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(statement);
        }
    }
}
