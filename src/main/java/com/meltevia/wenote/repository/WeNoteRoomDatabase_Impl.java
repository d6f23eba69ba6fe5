/*
 * Gives Room the SQLite open helper and the invalidation tracker for the notes database. The open
 * helper sends creation, opening and upgrades through RoomOpenHelper, which wraps
 * DatabaseOpenCallback. The tracker follows TABLE_NAMES, and clearing the tables deletes every
 * row.
 */
package com.meltevia.wenote.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Built by Room.databaseBuilder (found by name); opens the notes schema of DatabaseOpenCallback.
 */
public final class WeNoteRoomDatabase_Impl extends WeNoteRoomDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper compares the schema identity stored in the file with IDENTITY_HASH, which
        // is passed as both the current hash and the legacy hash.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(configuration,
                new DatabaseOpenCallback(this, VERSION), IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context)
                .name(configuration.name)
                .callback(openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, Set<String>>(0), TABLE_NAMES);
    }

    @Override
    public void clearAllTables() {
        deleteAllRows();
    }
}
