/*
 * Deletes one backup row by its id, binding the entity's id as the only parameter of the statement
 * Room runs on handle().
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Backup;

class BackupDeleteAdapter extends EntityDeletionOrUpdateAdapter<Backup> {
    final BackupDaoImpl dao;

    BackupDeleteAdapter(BackupDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Backup backup) {
        // Only the id matters; a Backup whose id matches no row deletes nothing.
        statement.bindLong(1, backup.getId());
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `backup` WHERE `id` = ?";
    }
}
