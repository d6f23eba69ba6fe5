/*
 * Supplies the notes under one label as LiveData, narrowed by a keyword. setKeyword posts the
 * keyword, and switchMap swaps the repository query. A blank keyword gives getNotes(label).
 * Otherwise the keyword, wrapped in %, goes to searchNotes, and the result is mapped through a
 * TagNameApplier built with the keyword.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.List;

public class SearchViewModel extends ViewModel {

    private final String label;
    private final MutableLiveData<String> keyword = new MutableLiveData<>();
    private final LiveData<List<Note>> notes;

    public SearchViewModel(String label) {
        this.label = label;

        notes = Transformations.switchMap(keyword, k -> {
            NoteRepository2 noteRepository = NoteRepository2.INSTANCE;

            if (AppUtils.isBlank(k)) {
                return noteRepository.getNotes(label);
            } else {
                // For example, "cat" is passed as "%cat%" together with the label.
                return Transformations.map(noteRepository.searchNotes(label, '%' + k + '%'), new TagNameApplier(k));
            }
        });
    }

    public LiveData<List<Note>> getNotes() {
        return notes;
    }

    public void setKeyword(String keyword) {
        // Safe to call from any thread through postValue. Only the last keyword posted before
        // delivery reaches switchMap.
        this.keyword.postValue(keyword);
    }

    /**
     * Sets the keyword on each note's PlainNote in place and returns the same list.
     */
    static List highlightKeyword(String keyword, List notes) {
        for (Note note : (List<Note>) notes) {
            note.getPlainNote().setSearchedKeyword(keyword);
        }

        return notes;
    }
}
