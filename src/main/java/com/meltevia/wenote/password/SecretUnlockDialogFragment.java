/*
 * Asks the user to confirm a secret unlock of locked notes, with the locked count shown in a
 * pluralized message. newInstance stores the count and onCreateDialog reads it back. Confirming
 * notifies a target fragment that implements SecretUnlockListener.
 */
package com.meltevia.wenote.password;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.meltevia.wenote.R;

/**
 * Secret unlock notes confirmation.
 */
public class SecretUnlockDialogFragment extends DialogFragment {

    public static SecretUnlockDialogFragment newInstance(int lockedCount) {
        SecretUnlockDialogFragment frag = new SecretUnlockDialogFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_EXTRA_LOCKED_NOTE_COUNT", lockedCount);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument reads as 0.
        int lockedCount = getArguments().getInt("INTENT_EXTRA_LOCKED_NOTE_COUNT");

        // The count both picks the plural form and fills the format placeholder.
        String message = getResources().getQuantityString(R.plurals.secret_unlock_notes_message_template,
                lockedCount,  lockedCount);
        String secretUnlockButton = getString(R.string.secret_unlock_notes_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // Other target fragments, or no target at all, get no callback; the dialog just closes.
        builder.setPositiveButton(secretUnlockButton, (dialog, which) -> {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof SecretUnlockListener) {
                ((SecretUnlockListener) fragment).onSecretUnlockConfirmed();
            }
        });

        // Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(R.string.secret_unlock_notes_title);

        return builder.create();
    }
}
