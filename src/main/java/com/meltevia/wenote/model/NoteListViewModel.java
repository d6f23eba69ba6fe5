/*
 * Turns a search keyword into a live list of notes. setKeyword posts the keyword, and switchMap
 * swaps the repository source each time it changes. emptyOnBlank decides whether a blank keyword
 * gives an empty list or a full repository list. activeOnly picks between the active-notes and
 * search queries or the trashed-notes and label queries. Results for a non-blank keyword are
 * mapped through a LabelNameApplier built with that keyword.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.ArrayList;
import java.util.List;

public class NoteListViewModel extends ViewModel {

    private final MutableLiveData<String> keyword = new MutableLiveData<>();
    private final LiveData<List<Note>> notes;

    public NoteListViewModel() {
        // Defaults: a blank keyword shows an empty list, and queries use the active and search
        // sources.
        this(true, true);
    }

    public NoteListViewModel(boolean emptyOnBlank, boolean activeOnly) {
        notes = Transformations.switchMap(keyword, k -> {
            if (AppUtils.isBlank(k)) {
                if (emptyOnBlank) {
                    MutableLiveData<List<Note>> notes = new MutableLiveData<>();
                    notes.setValue(new ArrayList<>());
                    return notes;
                } else {
                    return activeOnly
                            ? NoteRepository2.INSTANCE.observeActiveNotes()
                            : NoteRepository2.INSTANCE.observeTrashedNotes();
                }
            } else {
                // Wraps the keyword in % characters, so "cat" becomes "%cat%" before it is passed
                // to the repository.
                String like = '%' + k + '%';
                LiveData<List<Note>> result = activeOnly
                        ? NoteRepository2.INSTANCE.observeSearchNotes(like)
                        : NoteRepository2.INSTANCE.observeNotesByLabel(like);
                return Transformations.map(result, new LabelNameApplier(k));
            }
        });
    }

    public LiveData<List<Note>> getNotes() {
        return notes;
    }

    public void setKeyword(String keyword) {
        // postValue hands the value over to the main thread, so this may be called from any
        // thread. If several posts arrive before delivery, only the last one is delivered.
        this.keyword.postValue(keyword);
    }

    /**
     * Sets the keyword on each note's PlainNote in place and returns the same list object.
     */
    static List highlightKeyword(String keyword, List notes) {
        for (Note note : (List<Note>) notes) {
            note.getPlainNote().setSearchedKeyword(keyword);
        }

        return notes;
    }
}
