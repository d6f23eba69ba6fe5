/*
 * Holds the app-wide Room database and the DAO objects over it. getInstance builds the single
 * database for the file NAME on first use; each DAO accessor likewise creates its implementation
 * once per database object, so subclasses such as WeNoteNamedRoomDatabase get DAOs bound to their
 * own file. Package-private members expose RoomDatabase's protected state to the open-helper code,
 * and deleteAllRows empties the whole schema for clearAllTables.
 */
package com.meltevia.wenote.repository;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.meltevia.wenote.WeNoteApplication;

import java.util.List;

/**
 * The notes database: plain_note, attachment, recording, tab_info, trash, tab_info_trash,
 * password, sticky_note_config, note_list_config and imaginary_uuid. The schema lives in
 * DatabaseOpenCallback; WeNoteRoomDatabase_Impl opens it. One instance serves the app;
 * WeNoteNamedRoomDatabase opens the same schema from other files (backups, sync copies).
 */
public abstract class WeNoteRoomDatabase extends RoomDatabase {
    /**
     * File name the app-wide instance is opened from.
     */
    static final String NAME = "wenote";

    /**
     * Schema version. There are no migrations: the schema has only ever had this one shape.
     */
    static final int VERSION = 1;

    /**
     * Passed to RoomOpenHelper to check the schema stored in a file on open.
     */
    static final String IDENTITY_HASH = "c498cfa70644f4e871414371e4ec80d4";

    /**
     * Handed to the InvalidationTracker as the set of tables it tracks.
     */
    static final String[] TABLE_NAMES = {"plain_note", "attachment", "recording", "tab_info", "trash",
            "tab_info_trash", "password", "sticky_note_config", "note_list_config", "imaginary_uuid"};

    /**
     * volatile so that double-checked locking in getInstance publishes a fully built database to
     * other threads.
     */
    private static volatile WeNoteRoomDatabase INSTANCE;

    /**
     * Each DAO is created lazily, once per database object, under a lock on this; volatile for the
     * same double-checked reason as INSTANCE.
     */
    private volatile NoteDao noteDao;
    private volatile AttachmentDao attachmentDao;
    private volatile RecordingDao recordingDao;
    private volatile TabInfoDao tabInfoDao;
    private volatile PasswordDao passwordDao;
    private volatile StickyNoteConfigDao stickyNoteConfigDao;
    private volatile NoteListConfigDao noteListConfigDao;
    private volatile ImaginaryUuidDao imaginaryUuidDao;

    /**
     * The unlocked check skips locking after the first call; the second check inside the lock
     * stops two threads from each building a database. No journal mode is set here, unlike the
     * named copies.
     */
    public static WeNoteRoomDatabase getInstance() {
        if (INSTANCE == null) {
            synchronized (WeNoteRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(
                            WeNoteApplication.instance(),
                            WeNoteRoomDatabase.class,
                            NAME
                    ).build();
                }
            }
        }
        return INSTANCE;
    }

    public NoteDao noteDao() {
        if (noteDao == null) {
            synchronized (this) {
                if (noteDao == null) {
                    noteDao = new NoteDaoImpl(this);
                }
            }
        }
        return noteDao;
    }

    public AttachmentDao attachmentDao() {
        if (attachmentDao == null) {
            synchronized (this) {
                if (attachmentDao == null) {
                    attachmentDao = new AttachmentDaoImpl(this);
                }
            }
        }
        return attachmentDao;
    }

    public RecordingDao recordingDao() {
        if (recordingDao == null) {
            synchronized (this) {
                if (recordingDao == null) {
                    recordingDao = new RecordingDaoImpl(this);
                }
            }
        }
        return recordingDao;
    }

    public TabInfoDao tabInfoDao() {
        if (tabInfoDao == null) {
            synchronized (this) {
                if (tabInfoDao == null) {
                    tabInfoDao = new TabInfoDaoImpl(this);
                }
            }
        }
        return tabInfoDao;
    }

    public PasswordDao passwordDao() {
        if (passwordDao == null) {
            synchronized (this) {
                if (passwordDao == null) {
                    passwordDao = new PasswordDaoImpl(this);
                }
            }
        }
        return passwordDao;
    }

    public StickyNoteConfigDao stickyNoteConfigDao() {
        if (stickyNoteConfigDao == null) {
            synchronized (this) {
                if (stickyNoteConfigDao == null) {
                    stickyNoteConfigDao = new StickyNoteConfigDaoImpl(this);
                }
            }
        }
        return stickyNoteConfigDao;
    }

    public NoteListConfigDao noteListConfigDao() {
        if (noteListConfigDao == null) {
            synchronized (this) {
                if (noteListConfigDao == null) {
                    noteListConfigDao = new NoteListConfigDaoImpl(this);
                }
            }
        }
        return noteListConfigDao;
    }

    public ImaginaryUuidDao imaginaryUuidDao() {
        if (imaginaryUuidDao == null) {
            synchronized (this) {
                if (imaginaryUuidDao == null) {
                    imaginaryUuidDao = new ImaginaryUuidDaoImpl(this);
                }
            }
        }
        return imaginaryUuidDao;
    }

    // The open-helper delegates live outside this class, so they reach RoomDatabase's protected
    // state through these.

    List<Callback> getCallbacks() {
        return mCallbacks;
    }

    void setDatabase(SupportSQLiteDatabase db) {
        mDatabase = db;
    }

    /**
     * Made public so the open-helper delegates can start invalidation tracking once the database
     * is open.
     */
    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        super.internalInitInvalidationTracker(db);
    }

    /**
     * Empties every table in one transaction, children before parents.
     */
    void deleteAllRows() {
        // Throws on the main thread unless main-thread queries are allowed.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            // Foreign key checks wait until commit, so an intermediate delete cannot fail on a
            // reference that a later delete removes; by commit every table is empty.
            db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            // Child rows in attachment and recording go before plain_note.
            db.execSQL("DELETE FROM `attachment`");
            db.execSQL("DELETE FROM `recording`");
            db.execSQL("DELETE FROM `plain_note`");
            db.execSQL("DELETE FROM `tab_info`");
            db.execSQL("DELETE FROM `trash`");
            db.execSQL("DELETE FROM `tab_info_trash`");
            db.execSQL("DELETE FROM `password`");
            db.execSQL("DELETE FROM `sticky_note_config`");
            db.execSQL("DELETE FROM `note_list_config`");
            db.execSQL("DELETE FROM `imaginary_uuid`");
            setTransactionSuccessful();
        } finally {
            // Rolls back if any statement threw, because setTransactionSuccessful was then never
            // reached.
            endTransaction();
            // Space is reclaimed only when no outer transaction remains; VACUUM cannot run inside
            // a transaction, so when deleteAllRows is called within a caller's transaction both
            // steps are skipped.
            if (!db.inTransaction()) {
                db.query("PRAGMA wal_checkpoint(FULL)").close();
                db.execSQL("VACUUM");
            }
        }
    }
}
