/*
 * Holds a loading flag as LiveData and a message as a MutableEvent. The getters return the mutable
 * holders themselves, so callers both set and observe them.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.meltevia.wenote.MutableEvent;

public class StatusViewModel extends ViewModel {

    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableEvent<String> message = new MutableEvent<>();

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    public MutableEvent<String> getMessage() {
        return message;
    }
}
