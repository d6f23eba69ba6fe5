package com.meltevia.wenote;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

/**
 * Hands the first value that arrives to the consumer, null included (a database query with no
 * row gives null), then stops observing.
 */
class LiveDataObserver<T> implements Observer<T> {
    private final LiveData<T> liveData;
    private final AppUtils.Consumer<T> consumer;

    LiveDataObserver(LiveData<T> liveData, AppUtils.Consumer<T> consumer) {
        this.liveData = liveData;
        this.consumer = consumer;
    }

    @Override
    public void onChanged(T value) {
        liveData.removeObserver(this);
        consumer.accept(value);
    }
}
