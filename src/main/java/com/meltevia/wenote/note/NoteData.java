package com.meltevia.wenote.note;

import com.meltevia.wenote.model.Note;

/**
 * A copy of a note taken before it was archived, kept for undo.
 */
public class NoteData {

    public final Note note;

    private NoteData(Note note) {
        this.note = note;
    }

    public static NoteData create(Note note) {
        return new NoteData(note);
    }

    /**
     * Same as {@link #create(Note)}.
     */
    public static NoteData of(Note note) {
        return create(note);
    }
}
