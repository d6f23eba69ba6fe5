/*
 * Gives Room access to the password table. Both reads map only the first row of SELECT * to a
 * Password and return null when the table is empty. observeAll gives a PasswordQueryCallable to
 * the invalidation tracker, so the LiveData runs the query again whenever the password table
 * changes, while getCurrent runs the same mapping once on the calling thread. Inserts go through
 * PasswordInsertionAdapter and deleteAll goes through PasswordClearQuery, and each runs inside its
 * own transaction.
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

public final class PasswordDaoImpl extends PasswordDao {
    /**
     * This field is package-private because PasswordQueryCallable reads it to run its query.
     */
    final RoomDatabase database;
    private final SharedSQLiteStatement deleteStatement;
    private final EntityInsertionAdapter<Password> insertionAdapter;

    public PasswordDaoImpl(RoomDatabase db) {
        this.database = db;
        this.insertionAdapter = new PasswordInsertionAdapter(this, db);
        this.deleteStatement = new PasswordClearQuery(this, db);
    }

    @Override
    public LiveData<Password> observeAll() {
        // false means the query is not wrapped in a transaction; the acquired query now belongs to
        // the callable, which releases it only in finalize.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"password"}, false, new PasswordQueryCallable(this, RoomSQLiteQuery.acquire("SELECT * FROM password", 0)));
    }

    @Override
    public Password getCurrent() {
        // The query is acquired before the assertion, and finally releases it together with the
        // cursor.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM password", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // Columns are looked up by name, so a schema without one of them throws instead of
            // reading the wrong position.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfSyncedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_timestamp");
            Password password = null;
            if (_cursor.moveToFirst()) {
                // The constructor takes the type before the value, unlike the column order, and
                // the stored int code is turned back into a type through PasswordTypeMap.
                password = new Password(_cursor.getLong(_cursorIndexOfId),
                        PasswordTypeMap.fromCode(_cursor.getInt(_cursorIndexOfType)),
                        _cursor.getString(_cursorIndexOfValue),
                        _cursor.getLong(_cursorIndexOfSyncedTimestamp));
            }
            return password;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long insert(Password password) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The commit happens only if the adapter returns, so a failed insert is rolled back by
            // endTransaction.
            long _result = this.insertionAdapter.insertAndReturnId(password);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released after it ends, so
        // it is freed even if the delete throws.
        SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        this.database.beginTransaction();
        try {
            // The count of deleted rows is ignored, and the method reports nothing to its caller.
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(_stmt);
        }
    }
}
