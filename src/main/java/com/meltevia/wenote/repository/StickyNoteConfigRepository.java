package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.StickyNoteConfig;

import java.util.List;

/**
 * Settings of the sticky note app widgets, by app widget id. getAllStickyNoteConfigs and delete
 * run on the caller's thread (inside database work); deleteStickyNoteConfig is queued on
 * DatabaseSync's executor, as it is called from the main thread.
 */
public enum StickyNoteConfigRepository {
    INSTANCE;

    private static StickyNoteConfigDao stickyNoteConfigDao() {
        return WeNoteRoomDatabase.getInstance().stickyNoteConfigDao();
    }

    public LiveData<List<StickyNoteConfig>> observeAllStickyNoteConfigs() {
        return stickyNoteConfigDao().getAllLive();
    }

    public List<StickyNoteConfig> getAllStickyNoteConfigs() {
        return stickyNoteConfigDao().getAllConfigs();
    }

    public void deleteStickyNoteConfig(int appWidgetId) {
        DatabaseSync.getExecutor().execute(() -> stickyNoteConfigDao().deleteById(appWidgetId));
    }

    public void delete(StickyNoteConfig stickyNoteConfig) {
        stickyNoteConfigDao().deleteById(stickyNoteConfig.getAppWidgetId());
    }

    /**
     * The config of the widget, or null when it has none (yet).
     */
    public StickyNoteConfig getStickyNoteConfig(int appWidgetId) {
        for (StickyNoteConfig config : stickyNoteConfigDao().getAllConfigs()) {
            if (config.getAppWidgetId() == appWidgetId) {
                return config;
            }
        }
        return null;
    }

    /**
     * Inserts the config, replacing the one of the same app widget id.
     */
    public long insertStickyNoteConfig(StickyNoteConfig stickyNoteConfig) {
        return stickyNoteConfigDao().insertAndGetId(stickyNoteConfig);
    }
}
