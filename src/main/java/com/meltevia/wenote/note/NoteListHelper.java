package com.meltevia.wenote.note;

import com.meltevia.wenote.model.Note;

import java.util.List;

/**
 * List helpers for the notes screen.
 */
public class NoteListHelper {

    private NoteListHelper() {
    }

    /**
     * Replaces the note with the same id, or failing that the same uuid. A note not in the list is
     * appended.
     */
    public static void replaceNote(List<Note> notes, Note note) {
        long id = note.getPlainNote().getId();
        String uuid = note.getPlainNote().getUuid();
        for (int i = 0, size = notes.size(); i < size; i++) {
            Note other = notes.get(i);
            if ((id > 0 && other.getPlainNote().getId() == id)
                    || (uuid != null && uuid.equals(other.getPlainNote().getUuid()))) {
                notes.set(i, note);
                return;
            }
        }
        notes.add(note);
    }
}
