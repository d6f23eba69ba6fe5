package com.meltevia.wenote.repository;

/**
 * The new body and searched string of one note, written together when notes are checked, locked
 * or unlocked (the body is stored encrypted while the note is locked).
 */
public final class NoteStatus {
    public final long id;
    public final String body;
    public final String searchedString;

    private NoteStatus(long id, String body, String searchedString) {
        this.id = id;
        this.body = body;
        this.searchedString = searchedString;
    }

    public static NoteStatus create(long id, String body, String searchedString) {
        return new NoteStatus(id, body, searchedString);
    }
}
