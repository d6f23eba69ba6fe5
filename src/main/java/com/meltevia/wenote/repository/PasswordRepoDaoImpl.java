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

/**
 * Password table access built on PasswordInsertionAdapter2 and DeleteAllPasswordsStatement; reads
 * return the first row, or null when the table is empty.
 */
public final class PasswordRepoDaoImpl extends PasswordDao {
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
        // The LiveData is keyed on the "password" table; the callable owns this query and keeps it
        // across calls.
        return this.database.i().createLiveData(new String[]{"password"}, false, new PasswordQueryCallableAlt(this, RoomSQLiteQuery.acquire("SELECT * FROM password", 0)));
    }

    @Override
    public Password getCurrent() {
        // Acquired per call and passed to d() in finally after the cursor closes.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM password", 0);
        this.database.b();
        Cursor current = DBUtil.query(this.database, statement, false);
        try {
            int id = CursorUtil.b(current, "id");
            int value = CursorUtil.b(current, "value");
            int type = CursorUtil.b(current, "type");
            int syncedTimestamp = CursorUtil.b(current, "synced_timestamp");
            Password password = null;
            // If the table holds several rows, only the first is returned.
            if (current.moveToFirst()) {
                password = new Password(current.getLong(id),
                        PasswordTypeMap.fromCode(current.getInt(type)),
                        current.getString(value),
                        current.getLong(syncedTimestamp));
            }
            return password;
        } finally {
            current.close();
            statement.d();
        }
    }

    @Override
    public long insert(Password password) {
        this.database.b();
        this.database.c();
        try {
            // A throwing insert skips o() but still reaches g() through finally.
            long result = this.insertionAdapter.b(password);
            this.database.o();
            return result;
        } finally {
            this.database.g();
        }
    }

    @Override
    public void deleteAll() {
        this.database.b();
        // Taken before the try so that release() in finally always has a statement to give back,
        // even when executing it throws.
        SupportSQLiteStatement statement = this.deleteStatement.a();
        this.database.c();
        try {
            statement.a();
            this.database.o();
        } finally {
            this.database.g();
            this.deleteStatement.release(statement);
        }
    }
}
