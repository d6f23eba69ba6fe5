package com.meltevia.wenote.model;

import androidx.lifecycle.J;
import androidx.lifecycle.w;

import com.meltevia.wenote.MutableEvent;

/**
 * Holds a loading flag and a one-off message; the getters return the same instances on every call.
 */
public class StatusViewModel extends J {

    private final w<Boolean> loading = new w<>();
    private final MutableEvent<String> message = new MutableEvent<>();

    public w<Boolean> getLoading() {
        return loading;
    }

    public MutableEvent<String> getMessage() {
        return message;
    }
}
