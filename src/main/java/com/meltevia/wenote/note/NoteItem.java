package com.meltevia.wenote.note;

import com.meltevia.wenote.model.Note;

/**
 * A copy of a note taken before it was trashed, kept for undo.
 */
public class NoteItem {

    public final Note note;

    private NoteItem(Note note) {
        this.note = note;
    }

    public static NoteItem create(Note note) {
        return new NoteItem(note);
    }

    /**
     * Same as {@link #create(Note)}.
     */
    public static NoteItem of(Note note) {
        return create(note);
    }

    /**
     * Same as {@link #create(Note)}.
     */
    public static NoteItem newInstance(Note note) {
        return create(note);
    }
}
