/*
 * Gives Room access to the imaginary_uuid table. Inserts and deletes go through entity adapters,
 * clearing the table uses a shared prepared statement, and reads map each row's uuid column into
 * an ImaginaryUuid. Each write runs inside a transaction that is marked successful only after its
 * statement returns, so a thrown exception leaves endTransaction to roll it back. Every method
 * first asserts that it is not inside a suspending transaction, which makes these blocking calls.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.ImaginaryUuid;

import java.util.ArrayList;
import java.util.List;

public final class ImaginaryUuidDaoImpl extends ImaginaryUuidDao {
    private final RoomDatabase database;
    private final EntityDeletionOrUpdateAdapter<ImaginaryUuid> deletionAdapter;
    private final SharedSQLiteStatement deleteAllStatement;
    private final EntityInsertionAdapter<ImaginaryUuid> insertionAdapter;

    public ImaginaryUuidDaoImpl(RoomDatabase db) {
        this.database = db;
        // The adapters and the delete-all statement are built once, bound to the same database,
        // and reused by every call.
        this.insertionAdapter = new ImaginaryUuidInsertAdapter(this, db);
        this.deletionAdapter = new ImaginaryUuidDeletionAdapter(this, db);
        this.deleteAllStatement = new DeleteImaginaryUuidStatement(this, db);
    }

    @Override
    public void delete(ImaginaryUuid imaginaryUuid) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(imaginaryUuid);
            // This is reached only if handle returns normally; otherwise the finally block ends
            // the transaction without committing.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long insert(ImaginaryUuid imaginaryUuid) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The id of the inserted row comes back only after the transaction has been marked
            // successful.
            long _result = this.insertionAdapter.insertAndReturnId(imaginaryUuid);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    // Deletes every stored UUID and returns the number of removed rows.
    @Override
    public int deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it ends, inside
        // finally, so the shared statement goes back for reuse even when the delete throws.
        SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            // An empty table gives 0 here.
            int _result = _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public List<ImaginaryUuid> getAll() {
        // The query takes no bind arguments and goes back to Room's pool in the finally block,
        // after the cursor is closed.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM imaginary_uuid", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false);
        try {
            // The uuid column index is looked up by name, so a table without that column throws
            // before any row is read.
            int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            // The list is sized from the cursor count, so an empty table yields an empty list
            // rather than null.
            List<ImaginaryUuid> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ImaginaryUuid _item = new ImaginaryUuid(_cursor.getString(_cursorIndexOfUuid));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
