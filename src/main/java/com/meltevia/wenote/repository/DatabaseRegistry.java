/*
 * Keeps one open named Room database per name for the process, creating it on first request and
 * closing it on demand. All three methods lock on the single enum instance, so each lookup and its
 * create, close or clear step run together without another thread in between.
 */
package com.meltevia.wenote.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum DatabaseRegistry {
    INSTANCE;

    // Open databases, keyed by database name.
    private final Map<String, WeNoteNamedRoomDatabase> databases = new ConcurrentHashMap<>();

    public synchronized void closeDatabase(String oldDatabaseName) {
        WeNoteNamedRoomDatabase db = databases.get(oldDatabaseName);
        if (db != null) {
            db.close();
        }
        // Removal runs even when nothing was open, so an unknown name changes nothing.
        databases.remove(oldDatabaseName);
    }

    public synchronized WeNoteNamedRoomDatabase getDatabase(String databaseName) {
        WeNoteNamedRoomDatabase db = databases.get(databaseName);
        if (db == null) {
            db = WeNoteNamedRoomDatabase.create(databaseName);
            databases.put(databaseName, db);
        }
        return db;
    }

    public void closeAll() {
        synchronized (this) {
            // Every open database is closed before the map is emptied, so a later getDatabase
            // builds a fresh instance.
            for (Map.Entry<String, WeNoteNamedRoomDatabase> entry : databases.entrySet()) {
                entry.getValue().close();
            }
            databases.clear();
        }
    }

}
