/*
 * Implements data access for the backup table on top of a Room database. Inserts and deletes run
 * inside a transaction through helper adapters, and reads build Backup objects from a cursor. All
 * helpers are created once in the constructor and share the same database, so each call reuses
 * their compiled statement. getAll reads synchronously, whereas getAllLiveData hands a
 * BackupListQuery to Room's invalidation tracker, which reruns it whenever the backup table
 * changes.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupTypeMap;

import java.util.ArrayList;
import java.util.List;

public final class BackupDaoImpl extends BackupDaoBase {

    /**
     * Package-visible so BackupListQuery can run its query against the same database.
     */
    final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;
    private final SharedSQLiteStatement clearAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public BackupDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new BackupInsertAdapter(this, database);
        this.deletionAdapter = new BackupDeleteAdapter(this, database);
        this.clearAdapter = new BackupDeleteAllStatement(this, database);
    }

    @Override
    public long insert(Backup backup) {
        // Room's guard against calling this blocking method from inside a suspending transaction;
        // it must run before the transaction opens.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        long id;
        try {
            // Yields the row id of the written row; nullif in the insert statement makes an id of
            // 0 go in as NULL.
            id = this.insertionAdapter.insertAndReturnId(backup);
            // Without this mark, endTransaction rolls the insert back, so any exception thrown by
            // the adapter leaves the table unchanged.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return id;
    }

    @Override
    public List<Backup> getAll() {
        // Highest id first; the query takes no bound parameters, hence the 0.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM backup ORDER BY \"id\" DESC", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(this.database, statement, false);
        List<Backup> list;
        try {
            // Columns are located by name once, before the loop; a missing column throws instead
            // of reading the wrong field.
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(query, "type");
            int countIndex = CursorUtil.getColumnIndexOrThrow(query, "count");
            int sizeIndex = CursorUtil.getColumnIndexOrThrow(query, "size");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(query, "timestamp");
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            list = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                Backup.Type type = BackupTypeMap.fromCode(query.getInt(typeIndex));
                int count = query.getInt(countIndex);
                long size = query.getLong(sizeIndex);
                long timestamp = query.getLong(timestampIndex);
                String uuid = query.getString(uuidIndex);
                // The id is not part of the constructor, so it is set afterwards from its own
                // column.
                Backup backup = new Backup(type, count, size, timestamp, uuid);
                backup.setId(query.getLong(idIndex));
                list.add(backup);
            }
        } finally {
            // The cursor is closed and the pooled query released even if reading a row throws.
            query.close();
            statement.release();
        }
        return list;
    }

    @Override
    public void delete(Backup backup) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deletionAdapter.handle(backup);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<List<Backup>> getAllLiveData() {
        // This statement is not released here: BackupListQuery keeps it for every rerun and
        // releases it when it is finalized.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM backup ORDER BY \"id\" DESC", 0);
        // The false flag runs the query outside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"backup"}, false, new BackupListQuery(this, statement));
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The shared DELETE statement is borrowed before the transaction and handed back in the
        // finally block, after the transaction ends, so the next caller can reuse it.
        SupportSQLiteStatement statement = this.clearAdapter.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearAdapter.release(statement);
        }
    }
}
