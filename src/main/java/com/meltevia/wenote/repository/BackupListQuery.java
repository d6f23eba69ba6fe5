/*
 * Reruns the backup list query for BackupDaoImpl.getAllLiveData and turns each row into a Backup,
 * highest id first. The statement is held for the object's whole life, so every call reruns the
 * same query, and it is released only in finalize.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class BackupListQuery implements Callable<List<Backup>> {
    final BackupDaoImpl dao;
    final RoomSQLiteQuery statement;

    BackupListQuery(BackupDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    protected void finalize() {
        // Returns the pooled query to Room once this object is collected; call must not run after
        // that.
        this.statement.release();
    }

    @Override
    public List<Backup> call() {
        // Runs on the database of the owning DAO, outside a transaction.
        Cursor query = DBUtil.query(this.dao.database, this.statement, false);
        List<Backup> list;
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(query, "type");
            int countIndex = CursorUtil.getColumnIndexOrThrow(query, "count");
            int sizeIndex = CursorUtil.getColumnIndexOrThrow(query, "size");
            int timestampIndex = CursorUtil.getColumnIndexOrThrow(query, "timestamp");
            int uuidIndex = CursorUtil.getColumnIndexOrThrow(query, "uuid");
            // Capacity is the row count, so the list never grows while filling; an empty result
            // gives an empty list, not null.
            list = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                Backup.Type type = BackupTypeMap.fromCode(query.getInt(typeIndex));
                int count = query.getInt(countIndex);
                long size = query.getLong(sizeIndex);
                long timestamp = query.getLong(timestampIndex);
                String uuid = query.getString(uuidIndex);
                Backup backup = new Backup(type, count, size, timestamp, uuid);
                backup.setId(query.getLong(idIndex));
                list.add(backup);
            }
        } finally {
            // Only the cursor is closed here; the statement stays for the next call.
            query.close();
        }
        return list;
    }
}
