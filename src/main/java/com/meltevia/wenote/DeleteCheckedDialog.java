/*
 * The checked count is stored in the fragment arguments, so it survives recreation of the dialog.
 * onCreateDialog reads it back to build the plural message. Each button resolves the host activity
 * only when clicked and holds no reference to it.
 */
package com.meltevia.wenote;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks, before a checklist with checked items becomes a text note, whether the checked items are
 * deleted or kept. The answer goes to the activity, a NoteActionListener.
 */
public class DeleteCheckedDialog extends DialogFragment {
    private static final String INTENT_EXTRA_CHECKED_COUNT = "INTENT_EXTRA_CHECKED_COUNT";

    public static DeleteCheckedDialog newInstance(int checkedCount) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_EXTRA_CHECKED_COUNT, checkedCount);
        DeleteCheckedDialog dialog = new DeleteCheckedDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = requireArguments().getInt(INTENT_EXTRA_CHECKED_COUNT);
        // count is passed twice: once to choose the plural form for the locale and once as the
        // format argument, so 3 yields the plural form with 3 filled in.
        String message = getResources().getQuantityString(
                R.plurals.delete_checked_items_template, count, count);

        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // The listener is looked up on each click, so over an activity that does not
                    // implement NoteActionListener the button only closes the dialog.
                    NoteActionListener listener = getListener();
                    if (listener != null) {
                        listener.saveNoteAndRefresh();
                    }
                })
                .setNeutralButton(R.string.keep, (dialog, which) -> {
                    NoteActionListener listener = getListener();
                    if (listener != null) {
                        listener.saveNoteAsChecklist();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Returns null when the fragment has no activity or the activity is not a NoteActionListener;
     * both buttons then skip their action.
     */
    private NoteActionListener getListener() {
        FragmentActivity activity = getActivity();
        if (activity instanceof NoteActionListener) {
            return (NoteActionListener) activity;
        }
        return null;
    }
}
