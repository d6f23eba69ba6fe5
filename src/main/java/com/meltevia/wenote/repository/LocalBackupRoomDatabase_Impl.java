/*
 * Gives Room the open helper and the invalidation tracker for the shared LocalBackupRoomDatabase
 * instance. LocalBackupOpenHelperDelegate is wrapped in a RoomOpenHelper and checked against
 * VERSION and IDENTITY_HASH. The file name, which getInstance takes from
 * DatabaseSync.getLocalBackupPath, reaches the helper through configuration.name.
 */
package com.meltevia.wenote.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Built by Room.databaseBuilder (found by name); opens the backup schema of
 * LocalBackupOpenHelperDelegate.
 */
public final class LocalBackupRoomDatabase_Impl extends LocalBackupRoomDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // One hash serves as both the current and the legacy identity, and Room checks it against
        // the hash stored in an existing file.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(configuration,
                new LocalBackupOpenHelperDelegate(this, VERSION), IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the backup table is tracked, which is enough for the LiveData of
        // BackupDaoBase.getAllLiveData.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, Set<String>>(0), "backup");
    }

    @Override
    public void clearAllTables() {
        // deleteAllRows clears the backup table in a transaction. Once no transaction remains, it
        // also checkpoints and vacuums, so the file shrinks as well as empties.
        deleteAllRows();
    }
}
