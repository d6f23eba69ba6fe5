package com.meltevia.wenote.repository;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.meltevia.wenote.WeNoteApplication;

import java.io.File;
import java.util.List;

/**
 * The list of local backups (the backup table), kept in the file "local-backup" of the backup
 * directory so that it outlives the app's own data. The schema lives in
 * LocalBackupOpenHelperDelegate.
 */
public abstract class LocalBackupRoomDatabase extends RoomDatabase {
    static final int VERSION = 1;

    static final String IDENTITY_HASH = "5471e2f102feee2750d42986836b0c42";

    private static volatile LocalBackupRoomDatabase INSTANCE;

    private volatile BackupDaoBase backupDao;

    public static LocalBackupRoomDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (LocalBackupRoomDatabase.class) {
                if (INSTANCE == null) {
                    String name = DatabaseSync.getLocalBackupPath();
                    makeParentDirectories(name);
                    INSTANCE = Room.databaseBuilder(
                            WeNoteApplication.instance(),
                            LocalBackupRoomDatabase.class,
                            name
                    ).build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * An absolute database name is opened where it points, and its directory must exist.
     */
    static void makeParentDirectories(String name) {
        File parent = new File(name).getParentFile();
        if (new File(name).isAbsolute() && parent != null) {
            parent.mkdirs();
        }
    }

    public BackupDaoBase backupDao() {
        if (backupDao == null) {
            synchronized (this) {
                if (backupDao == null) {
                    backupDao = new BackupDaoImpl(this);
                }
            }
        }
        return backupDao;
    }

    // The open-helper delegates live outside this class, so they reach RoomDatabase's protected
    // state through these.

    List<Callback> getCallbacks() {
        return mCallbacks;
    }

    void setDatabase(SupportSQLiteDatabase db) {
        mDatabase = db;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        super.internalInitInvalidationTracker(db);
    }

    void deleteAllRows() {
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `backup`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            if (!db.inTransaction()) {
                db.query("PRAGMA wal_checkpoint(FULL)").close();
                db.execSQL("VACUUM");
            }
        }
    }
}
