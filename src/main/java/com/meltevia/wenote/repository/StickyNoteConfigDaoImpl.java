/*
 * Reads and writes sticky note widget configs in sticky_note_config. Every read maps rows through
 * read; one-shot reads run on the caller's thread, while observe wraps the same mapping in
 * LiveData that the invalidation tracker re-runs whenever sticky_note_config changes. Inserts go
 * through an insertion adapter inside a transaction, and getLiveById narrows an observed list to a
 * single config.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.StickyNoteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * sticky_note_config access. The int arguments are app widget ids (unique in the table).
 */
public final class StickyNoteConfigDaoImpl extends StickyNoteConfigDao {
    /**
     * Tables the LiveData queries watch; any write to them makes the tracker re-run the query.
     */
    private static final String[] TABLES = {"sticky_note_config"};

    final RoomDatabase database;
    private final EntityInsertionAdapter<StickyNoteConfig> insertionAdapter;

    public StickyNoteConfigDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new StickyNoteConfigInsertAdapter(this, database);
    }

    /**
     * Column indexes are looked up by name once, so SELECT * column order does not matter, and a
     * missing column throws. Flags stored as integers read as true for any non-zero value. The id
     * is not a constructor argument, so it is set afterwards. The caller closes the cursor.
     */
    private static List<StickyNoteConfig> read(Cursor cursor) {
        final int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
        final int appWidgetIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "app_widget_id");
        final int plainNoteIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plain_note_id");
        final int showTitleBarIndex = CursorUtil.getColumnIndexOrThrow(cursor, "show_title_bar");
        final int showControlButtonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "show_control_button");
        final int showAttachmentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "show_attachments");
        final int alphaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "alpha");
        // Sized to the row count; no rows gives an empty list, not null.
        final List<StickyNoteConfig> result = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            StickyNoteConfig config = new StickyNoteConfig(
                    cursor.getInt(appWidgetIdIndex),
                    cursor.getLong(plainNoteIdIndex),
                    cursor.getInt(showTitleBarIndex) != 0,
                    cursor.getInt(showControlButtonIndex) != 0,
                    cursor.getInt(showAttachmentsIndex) != 0,
                    cursor.getInt(alphaIndex));
            config.setId(cursor.getLong(idIndex));
            result.add(config);
        }
        return result;
    }

    /**
     * The query is bound once here; the lambda re-runs it on each invalidation and closes its
     * cursor after every run.
     */
    private LiveData<List<StickyNoteConfig>> observe(String sql, Object... args) {
        final RoomSQLiteQuery statement = DaoSupport.query(sql, args);
        return database.getInvalidationTracker().createLiveData(TABLES, false, () -> {
            final Cursor cursor = DBUtil.query(database, statement, false);
            try {
                return read(cursor);
            } finally {
                cursor.close();
            }
        });
    }

    @Override
    public void insert(StickyNoteConfig config) {
        // The new id from insertAndGetId is dropped.
        insertAndGetId(config);
    }

    @Override
    public long insertAndGetId(StickyNoteConfig config) {
        // Throws when called from a suspending transaction; the insert runs in its own transaction
        // and returns the row id.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            long id = insertionAdapter.insertAndReturnId(config);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteById(int id) {
        // Matches app_widget_id, not the id column; an absent widget deletes nothing.
        DaoSupport.execute(database, "DELETE FROM sticky_note_config WHERE app_widget_id = ?", id);
    }

    @Override
    public LiveData<StickyNoteConfig> getLiveById(int id) {
        final LiveData<List<StickyNoteConfig>> list = observe("SELECT * FROM sticky_note_config WHERE app_widget_id = ?", id);
        // app_widget_id is unique, so the list holds at most one config; an empty list maps to
        // null, which observers get while the widget has no config.
        return androidx.lifecycle.Transformations.map(list, configs -> configs.isEmpty() ? null : configs.get(0));
    }

    @Override
    public List<StickyNoteConfig> getAllConfigs() {
        // Taken from Room's statement pool and released in the finally block after the cursor
        // closes.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM sticky_note_config", 0);
        database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(database, statement, false);
        try {
            return read(cursor);
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public LiveData<List<StickyNoteConfig>> getAllLive() {
        return observe("SELECT * FROM sticky_note_config");
    }
}
