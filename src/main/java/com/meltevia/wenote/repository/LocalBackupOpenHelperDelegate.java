package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;

class LocalBackupOpenHelperDelegate extends RoomOpenHelper.Delegate {
    LocalBackupOpenHelperDelegate(LocalBackupRoomDatabase_Impl impl, int version) {
        super(version);
        this.database = impl;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase db) {
        // Must match the columns and nullability checked in g(), or opening fails with
        // IllegalStateException.
        db.execSQL("CREATE TABLE IF NOT EXISTS `backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER, `count` INTEGER NOT NULL, `size` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `uuid` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE leaves exactly one master row at id 42, even if this runs more than
        // once.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5471e2f102feee2750d42986836b0c42\")");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the backup table is dropped; room_master_table stays.
        db.execSQL("DROP TABLE IF EXISTS `backup`");
    }

    @Override
    protected void onCreate(SupportSQLiteDatabase db) {
        // Callbacks are optional: a null h skips them, and otherwise they run in list order.
        if (this.database.getCallbacks() != null) {
            int size = this.database.getCallbacks().size();
            for (int i = 0; i < size; i += 1) {
                ((RoomDatabase.Callback) this.database.getCallbacks().get(i)).onCreate(db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        // a_5 and the invalidation tracker are set up first, then the callbacks receive db.
        this.database.setDatabase(db);
        this.database.internalInitInvalidationTracker(db);
        if (this.database.getCallbacks() != null) {
            int size = this.database.getCallbacks().size();
            for (int i = 0; i < size; i += 1) {
                ((RoomDatabase.Callback) this.database.getCallbacks().get(i)).onOpen(db);
            }
        }
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase db) {
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
    }

    @Override
    protected void validateMigration(SupportSQLiteDatabase db) {
        // id is the primary key at position 1; type and uuid are nullable; count, size and
        // timestamp are NOT NULL.
        HashMap<String, TableInfo.Column> hashMap = new HashMap<>(6);
        hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        hashMap.put("type", new TableInfo.Column("type", "INTEGER", false, 0));
        hashMap.put("count", new TableInfo.Column("count", "INTEGER", true, 0));
        hashMap.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        hashMap.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        hashMap.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0));
        HashSet<TableInfo.ForeignKey> foreignKeysSet = new HashSet<>(0);
        HashSet<TableInfo.Index> indicesSet = new HashSet<>(0);
        TableInfo _infoExpected = new TableInfo("backup", hashMap, foreignKeysSet, indicesSet);
        TableInfo _infoInDatabase = TableInfo.read(db, "backup");
        // A schema that differs from this expectation throws IllegalStateException and shows both
        // the expected and found forms.
        if (!_infoExpected.equals(_infoInDatabase)) {
            throw new IllegalStateException("Migration didn't properly handle backup(com.meltevia.wenote.model.Backup).\n Expected:\n" + _infoExpected + "\n Found:\n" + _infoInDatabase);
        }
    }

    final LocalBackupRoomDatabase_Impl database;
}
