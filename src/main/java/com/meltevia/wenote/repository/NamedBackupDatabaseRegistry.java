/*
 * Keeps one LocalBackupNamedRoomDatabase per file name, creating it on first request and reusing
 * it until it is closed. All three methods lock on the enum instance, so two callers cannot both
 * create a database for the same name.
 */
package com.meltevia.wenote.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum NamedBackupDatabaseRegistry {
    INSTANCE;

    private final Map<String, LocalBackupNamedRoomDatabase> databases = new ConcurrentHashMap<>();

    public synchronized void closeDatabase(String fileName) {
        LocalBackupNamedRoomDatabase databaseToClose = databases.get(fileName);
        // A name that was never registered skips the close, and the remove below then has nothing
        // to remove.
        if (databaseToClose != null) {
            // 关闭数据库连接
            databaseToClose.close();
        }
        // 从注册表中移除条目
        databases.remove(fileName);
    }

    public synchronized LocalBackupNamedRoomDatabase getDatabase(String fileName) {
        LocalBackupNamedRoomDatabase database = databases.get(fileName);
        if (database == null) {
            database = LocalBackupNamedRoomDatabase.create(fileName);
            databases.put(fileName, database);
        }
        return database;
    }

    public void closeAll() {
        synchronized (this) {
            for (Map.Entry<String, LocalBackupNamedRoomDatabase> entry : databases.entrySet()) {
                LocalBackupNamedRoomDatabase databaseToClose = entry.getValue();
                // 关闭数据库连接
                databaseToClose.close();
            }
            // The map is emptied only after every entry is closed, so a later getDatabase creates
            // a fresh instance.
            databases.clear();
        }
    }
}
