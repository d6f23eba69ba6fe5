/*
 * Reusable statement that empties the backup table; BackupDaoImpl.deleteAll acquires it, runs it
 * in a transaction, and releases it.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class BackupDeleteAllStatement extends SharedSQLiteStatement {
    final BackupDaoImpl dao;

    BackupDeleteAllStatement(BackupDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM backup";
    }
}
