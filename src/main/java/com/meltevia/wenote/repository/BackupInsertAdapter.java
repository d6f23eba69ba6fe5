/*
 * Writes a Backup as a full row, replacing any row whose key conflicts.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupTypeMap;

class BackupInsertAdapter extends EntityInsertionAdapter<Backup> {
    final BackupDaoImpl dao;

    BackupInsertAdapter(BackupDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Backup backup) {
        // Parameter positions follow the column list in createQuery, so the two must be changed
        // together.
        statement.bindLong(1, backup.getId());
        // The type enum is stored as the integer code from BackupTypeMap.
        statement.bindLong(2, BackupTypeMap.toCode(backup.getType()));
        statement.bindLong(3, backup.getCount());
        statement.bindLong(4, backup.getSize());
        statement.bindLong(5, backup.getTimestamp());
        // A missing uuid is stored as SQL NULL.
        if (backup.getUuid() == null) {
            statement.bindNull(6);
        } else {
            statement.bindString(6, backup.getUuid());
        }
    }

    @Override
    public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an unsaved backup does not write 0 as its id;
        // OR REPLACE deletes a conflicting row before inserting.
        return "INSERT OR REPLACE INTO `backup`(`id`,`type`,`count`,`size`,`timestamp`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }
}
