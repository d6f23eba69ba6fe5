/*
 * Room data access for note_list_config rows keyed by app widget id: one-shot and observable
 * lookups, insert, an existence check, delete and a sort update. Lookups wrap a bound SQL query in
 * a NoteListConfigQuery callable, which is either run at once or handed to the invalidation
 * tracker so the LiveData re-queries when the table changes. Writes reuse an insertion adapter and
 * shared statements built once in the constructor against the same database.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.SortInfoLookup;

import java.util.List;

/**
 * note_list_config access, by app widget id (unique in the table).
 */
public final class NoteListConfigDaoImpl extends NoteListConfigDao {
    /**
     * Tables the invalidation tracker watches, so any write to note_list_config re-runs the
     * observed queries.
     */
    private static final String[] TABLES = {"note_list_config"};

    final RoomDatabase database;
    private final EntityInsertionAdapter<NoteListConfig> insertionAdapter;
    private final SharedSQLiteStatement sortStatement;
    private final SharedSQLiteStatement deleteStatement;

    public NoteListConfigDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new NoteListConfigInsertAdapter(this, database);
        this.sortStatement = new NoteListConfigSortUpdate(this, database);
        this.deleteStatement = new NoteListConfigWidgetDelete(this, database);
    }

    @Override
    public NoteListConfig getByWidgetId(int appWidgetId) {
        database.assertNotSuspendingTransaction();
        return new NoteListConfigQuery(this, DaoSupport.query("SELECT * FROM note_list_config WHERE app_widget_id = ?", appWidgetId)).call();
    }

    @Override
    public LiveData<NoteListConfig> observeByWidgetId(int appWidgetId) {
        // The false flag means the observed query is not run inside a transaction.
        return database.getInvalidationTracker().createLiveData(TABLES, false,
                new NoteListConfigQuery(this, DaoSupport.query("SELECT * FROM note_list_config WHERE app_widget_id = ?", appWidgetId)));
    }

    @Override
    public long insert(NoteListConfig noteConfig) {
        database.assertNotSuspendingTransaction();
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the insert back.
        database.beginTransaction();
        try {
            long id = insertionAdapter.insertAndReturnId(noteConfig);
            database.setTransactionSuccessful();
            return id;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public boolean hasConfigs() {
        // EXISTS stops at the first row, so an empty table yields false.
        return DaoSupport.queryBoolean(database, "SELECT EXISTS(SELECT 1 FROM note_list_config LIMIT 1)");
    }

    @Override
    public void deleteByWidgetId(int appWidgetId) {
        DaoSupport.execute(database, deleteStatement, appWidgetId);
    }

    @Override
    public LiveData<List<NoteListConfig>> observeAll() {
        return database.getInvalidationTracker().createLiveData(TABLES, false,
                new NoteListConfigListQuery(this, RoomSQLiteQuery.acquire("SELECT * FROM note_list_config", 0)));
    }

    @Override
    public void updateSortInfo(long appWidgetId, SortInfo sortInfo) {
        // The sort info is passed as its lookup code, followed by the widget id, in that order to
        // the shared statement.
        DaoSupport.execute(database, sortStatement, SortInfoLookup.sortInfoToCode(sortInfo), appWidgetId);
    }
}
