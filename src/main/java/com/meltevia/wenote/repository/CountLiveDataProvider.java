/*
 * Returns the total note count as LiveData and reads the count on a shared executor, off the
 * calling thread.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public enum CountLiveDataProvider {
    INSTANCE;

    public LiveData<Integer> getCountLiveData() {
        MutableLiveData<Integer> liveData = new MutableLiveData<>();

        // Each call starts a new query, and observers get no value until the background task posts
        // one.
        DatabaseSync.getExecutor().execute(() -> {
            liveData.postValue(WeNoteRoomDatabase.getInstance().noteDao().getNoteTotal());
        });

        return liveData;
    }
}
