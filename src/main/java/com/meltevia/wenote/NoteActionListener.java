package com.meltevia.wenote;

/**
 * Actions that dialogs of the note editor ask of their host activity.
 */
public interface NoteActionListener {
    /**
     * Turns the checklist into a text note, dropping the checked items.
     */
    void saveNoteAndRefresh();

    /**
     * Turns the checklist into a text note, keeping the checked items.
     */
    void saveNoteAsChecklist();

    /**
     * Shows the message with the given string resource id.
     */
    void showMessageCode(int code);
}
