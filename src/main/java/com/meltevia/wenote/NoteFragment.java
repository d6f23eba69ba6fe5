package com.meltevia.wenote;

import android.view.MotionEvent;

import com.meltevia.wenote.model.Note;

/**
 * The content fragment of NewGenericFragmentActivity: the text editor (NoteEditFragment) or the
 * checklist editor (NewChecklistFragment). The host reads the edited note through it and forwards
 * its menu actions to it.
 */
public interface NoteFragment {
    /**
     * The live note being edited. The host changes this object in place when it builds the note
     * to save.
     */
    Note getNote();

    /**
     * The lock state chosen in the editor, which may differ from the note's stored flag.
     */
    boolean isLocked();

    /**
     * The body text of a text note. Only asked of a text note's editor.
     */
    String getBodyText();

    /**
     * Moves focus from the title into the content.
     */
    void focusBody();

    void toggleAllChecked();

    void shareNote();

    void togglePinned();

    /**
     * Takes the note out of trash; showUndo offers to put it back.
     */
    void restoreFromTrash(boolean showUndo);

    /**
     * Read mode (double tap to edit) on or off.
     */
    void setReadMode(boolean readMode);

    void showStickyIconDialog();

    /**
     * Toggles the lock, asking for the password when locking.
     */
    void lock();

    /**
     * Returns true when back was consumed by the editor.
     */
    boolean handleBackPressed();

    /**
     * Gets the activity's touch events, so the editor can close its bottom sheet.
     */
    void dispatchTouchEvent(MotionEvent event);
}
