/*
 * Builds a delete-forever confirmation whose message depends on whether a selection was passed:
 * null gives the empty-trash text, anything else the delete-selected text. The selection travels
 * in the arguments, and the positive button hands the same object back to the target fragment if
 * it implements TrashListener; cancel does nothing.
 */
package com.meltevia.wenote.trash;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.SparseBooleanArrayParcelable;

/**
 * Asks before notes are deleted forever: the selected ones, or with a null selection the whole
 * trash ("empty trash"). The answer goes to the target fragment, a {@link TrashListener}.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment {
    private static final String INTENT_EXTRA_SELECTED_ITEMS = "INTENT_EXTRA_SELECTED_ITEMS";

    public static ConfirmDeleteDialogFragment newInstance(SparseBooleanArrayParcelable selectedItems) {
        ConfirmDeleteDialogFragment fragment = new ConfirmDeleteDialogFragment();
        Bundle arguments = new Bundle();
        // A null selection is stored as is and read back as null, which is how empty trash is
        // requested.
        arguments.putParcelable(INTENT_EXTRA_SELECTED_ITEMS, selectedItems);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SparseBooleanArrayParcelable selectedItems = getArguments().getParcelable(INTENT_EXTRA_SELECTED_ITEMS);
        int messageResId = selectedItems == null ? R.string.empty_trash_message : R.string.delete_forever_message;
        return new AlertDialog.Builder(requireContext())
                .setMessage(messageResId)
                .setPositiveButton(R.string.action_delete_forever, (dialog, which) -> {
                    // Any target that is not a TrashListener, including no target at all, makes
                    // confirming a no-op apart from closing the dialog.
                    Fragment target = getTargetFragment();
                    if (target instanceof TrashListener) {
                        ((TrashListener) target).onDeleteConfirmed(selectedItems);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
