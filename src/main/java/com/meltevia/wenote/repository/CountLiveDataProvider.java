package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.w;

/**
 * Each call creates a new LiveData, set once from a background count.
 */
public enum CountLiveDataProvider {
    INSTANCE;

    public LiveData<Integer> getCountLiveData() {
        w<Integer> liveData = new w<>();

        DatabaseSync.getExecutor().execute(() -> {
            liveData.a(WeNoteRoomDatabase.getInstance().countDao().count());
        });

        return liveData;
    }
}
