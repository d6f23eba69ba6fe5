/*
 * Room implementation of RecordingDao over a RoomDatabase. Reads use pooled RoomSQLiteQuery
 * objects and cursors that are closed and released in finally blocks. The single update reuses one
 * shared prepared statement. prefixRecordingNames wraps the inherited loop in a transaction, so
 * the per-row updates, each with its own nested transaction, commit or roll back together.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Recording;

import java.util.ArrayList;
import java.util.List;

public final class RecordingDaoImpl extends RecordingDao {
    private final RoomDatabase __db;

    /**
     * Shared UPDATE on recording.path, created once in the constructor. Each update borrows it
     * with acquire and returns it with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateRecordingName;

    public RecordingDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfUpdateRecordingName = new UpdateRecordingPathStatement(this, __db);
    }

    @Override
    public void prefixRecordingNames(String prefix) {
        // Without this outer transaction, each updateRecordingName would commit separately.
        // endTransaction rolls back unless setTransactionSuccessful was reached.
        this.__db.beginTransaction();
        try {
            super.prefixRecordingNames(prefix);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public boolean existsByName(String name) {
        // EXISTS yields one row holding 0 or 1, so moveToFirst normally succeeds. The else branch
        // returns false for an empty cursor.
        final String _sql = "SELECT EXISTS(SELECT 1 FROM recording WHERE name = ? LIMIT 1)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name is bound as NULL, and name = NULL never matches in SQL, so the result is
        // then false.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
        try {
            final boolean _result;
            if (_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                _result = _tmp != 0;
            } else {
                _result = false;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Recording> getAllRecordings() {
        final String _sql = "SELECT * FROM recording ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false);
        try {
            // Column indexes are looked up by name, and getColumnIndexOrThrow throws if the result
            // lacks one of them.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfPlainNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "plain_note_id");
            // The list is presized to the cursor's row count, and rows arrive in ascending id
            // order.
            final List<Recording> _result = new ArrayList<Recording>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Recording _item;
                _item = new Recording();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setPath(_cursor.getString(_cursorIndexOfPath));
                _item.setName(_cursor.getString(_cursorIndexOfName));
                _item.setLength(_cursor.getLong(_cursorIndexOfLength));
                _item.setSize(_cursor.getLong(_cursorIndexOfSize));
                _item.setPlainNoteId(_cursor.getLong(_cursorIndexOfPlainNoteId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateRecordingName(long recordingId, String path) {
        this.__db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateRecordingName.acquire();
        // path binds at index 1 (NULL if absent) and recordingId at index 2, matching the SET and
        // WHERE placeholders.
        int _argIndex = 1;
        if (path == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, path);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, recordingId);
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // The statement is released after endTransaction, even if the update throws, so the
            // shared statement can be acquired again.
            this.__preparedStmtOfUpdateRecordingName.release(_stmt);
        }
    }
}
