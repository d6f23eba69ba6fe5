/*
 * Lets ViewModelProvider build a NoteListViewModel with the two flags stored here instead of the
 * default constructor.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.ViewModel;

public class NoteListViewModelFactory extends androidx.lifecycle.ViewModelProvider.NewInstanceFactory {

    private final boolean emptyOnBlank, activeOnly;

    public NoteListViewModelFactory(boolean emptyOnBlank, boolean activeOnly) {
        this.emptyOnBlank = emptyOnBlank;
        this.activeOnly = activeOnly;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // modelClass is not consulted, so the result is always a NoteListViewModel.
        return (T) new NoteListViewModel(emptyOnBlank, activeOnly);
    }
}
