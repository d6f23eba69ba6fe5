package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.model.NoteListConfig;

import java.util.List;

/**
 * Settings of the note list app widgets, by app widget id. Reads and inserts run on the caller's
 * thread (a worker); deleteNoteListConfig and updateSortInfo are queued on DatabaseSync's executor,
 * as they are also called from the main thread.
 */
public enum NoteListConfigRepository {
    INSTANCE;

    private static NoteListConfigDao noteListConfigDao() {
        return WeNoteRoomDatabase.getInstance().noteListConfigDao();
    }

    public boolean hasNoteListConfig() {
        return noteListConfigDao().hasConfigs();
    }

    /**
     * null when the widget has no config (yet).
     */
    public NoteListConfig getNoteListConfig(int appWidgetId) {
        return noteListConfigDao().getByWidgetId(appWidgetId);
    }

    public LiveData<NoteListConfig> observeNoteListConfig(int appWidgetId) {
        return noteListConfigDao().observeByWidgetId(appWidgetId);
    }

    public LiveData<List<NoteListConfig>> observeAllNoteListConfigs() {
        return noteListConfigDao().observeAll();
    }

    /**
     * Inserts the config, replacing the one of the same app widget id.
     */
    public long insertNoteListConfig(NoteListConfig noteListConfig) {
        return noteListConfigDao().insert(noteListConfig);
    }

    public void updateSortInfo(int appWidgetId, SortInfo sortInfo) {
        DatabaseSync.getExecutor().execute(() -> noteListConfigDao().updateSortInfo(appWidgetId, sortInfo));
    }

    public void deleteNoteListConfig(int appWidgetId) {
        DatabaseSync.getExecutor().execute(() -> noteListConfigDao().deleteByWidgetId(appWidgetId));
    }
}
