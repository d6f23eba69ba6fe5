/*
 * Shares one timestamp between observers; postValue allows calls from any thread, and several
 * posts before delivery keep only the last value.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TimestampViewModel extends ViewModel {
    private final MutableLiveData<Long> timestamp = new MutableLiveData<>();

    public void setTimestamp(long timestamp) {
        this.timestamp.postValue(timestamp);
    }

    public LiveData<Long> getTimestamp() {
        return timestamp;
    }
}
