package com.meltevia.wenote.model;

import androidx.lifecycle.J;

public class NoteListViewModelFactory extends androidx.lifecycle.K.d_2 {

    private final boolean emptyOnBlank, activeOnly;

    public NoteListViewModelFactory(boolean emptyOnBlank, boolean activeOnly) {
        this.emptyOnBlank = emptyOnBlank;
        this.activeOnly = activeOnly;
    }

    @Override
    public <T extends J> T a(Class<T> modelClass) {
        // Both flags are forwarded in order; modelClass is ignored, so every request yields a
        // NoteListViewModel.
        return (T) new NoteListViewModel(emptyOnBlank, activeOnly);
    }
}
