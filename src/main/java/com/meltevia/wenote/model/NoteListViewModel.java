package com.meltevia.wenote.model;

import androidx.lifecycle.I;
import androidx.lifecycle.J;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.w;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.ArrayList;
import java.util.List;

public class NoteListViewModel extends J {

    private final w<String> keyword = new w<>();
    private final LiveData<List<Note>> notes;

    /**
     * By default, a blank keyword gives an empty result and searches cover active notes.
     */
    public NoteListViewModel() {
        this(true, true);
    }

    public NoteListViewModel(boolean emptyOnBlank, boolean activeOnly) {
        notes = I.b(keyword, k -> {
            if (AppUtils.isBlank(k)) {
                if (emptyOnBlank) {
                    // A fresh holder with an empty list; the repository is not queried.
                    w<List<Note>> notes = new w<>();
                    notes.b(new ArrayList<>());
                    return notes;
                } else {
                    return activeOnly
                            ? NoteRepository2.INSTANCE.observeActiveNotes()
                            : NoteRepository2.INSTANCE.observeTrashedNotes();
                }
            } else {
                // For example, "cat" becomes "%cat%" for substring matching.
                String like = '%' + k + '%';
                // With activeOnly false, a non-blank keyword queries by label rather than
                // returning trashed notes.
                LiveData<List<Note>> result = activeOnly
                        ? NoteRepository2.INSTANCE.observeSearchNotes(like)
                        : NoteRepository2.INSTANCE.observeNotesByLabel(like);
                // LabelNameApplier gets the raw keyword, not the pattern.
                return I.a(result, new LabelNameApplier(k));
            }
        });
    }

    public LiveData<List<Note>> getNotes() {
        return notes;
    }

    public void setKeyword(String keyword) {
        this.keyword.a(keyword);
    }

    static List highlightKeyword(String keyword, List notes) {
        for (Note note : (List<Note>) notes) {
            note.getPlainNote().setSearchedKeyword(keyword);
        }

        return notes;
    }
}
