package com.meltevia.wenote;

/**
 * Answers of GenericConfirmDialog, given to its target fragment or else to its activity. Both get
 * the id the dialog was created with.
 */
public interface NoteDialogListener {
    /**
     * The positive button was pressed.
     */
    void onConfirmed(int dialogId);

    /**
     * The dialog was cancelled or its negative button pressed.
     */
    default void onDialogDismissed(int dialogId) {
    }
}
