package com.meltevia.wenote.model;

import androidx.lifecycle.I;
import androidx.lifecycle.J;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.w;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.repository.NoteRepository;

import java.util.List;

public class SearchViewModel extends J {

    private final String label;
    private final w<String> keyword = new w<>();
    private final LiveData<List<Note>> notes;

    public SearchViewModel(String label) {
        this.label = label;

        // The repository is looked up for label each time the keyword changes; a blank keyword
        // returns every note unfiltered.
        notes = I.b(keyword, k -> {
            NoteRepository noteRepository = NoteRepository.forDatabase(label);

            if (AppUtils.isBlank(k)) {
                return noteRepository.getNotes();
            } else {
                // The keyword is wrapped for substring matching, e.g. "cat" becomes "%cat%";
                // TagNameApplier receives the raw keyword.
                return I.a(noteRepository.searchNotes('%' + k + '%'), new TagNameApplier(k));
            }
        });
    }

    public LiveData<List<Note>> getNotes() {
        return notes;
    }

    public void setKeyword(String keyword) {
        this.keyword.a(keyword);
    }

    /**
     * Sets the keyword on every note's plain note in place and returns the same list.
     */
    static List highlightKeyword(String keyword, List notes) {
        for (Note note : (List<Note>) notes) {
            note.getPlainNote().setSearchedKeyword(keyword);
        }

        return notes;
    }
}
