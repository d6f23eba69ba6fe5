package com.meltevia.wenote.password;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.n;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;

import com.meltevia.wenote.R;

/**
 * Secret unlock notes confirmation.
 */
public class SecretUnlockDialogFragment extends d_2 {

    public static SecretUnlockDialogFragment newInstance(int lockedCount) {
        SecretUnlockDialogFragment frag = new SecretUnlockDialogFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_EXTRA_LOCKED_NOTE_COUNT", lockedCount);
        frag.m(args);
        return frag;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        int lockedCount = U().getInt("INTENT_EXTRA_LOCKED_NOTE_COUNT");

        String message = ga().getQuantityString(R.plurals.secret_unlock_notes_message_template,
                lockedCount,  lockedCount);
        String secretUnlockButton = g(R.string.secret_unlock_notes_button);

        n.a_2 builder = new n.a_2(P());
        builder.a(message);

        builder.b(secretUnlockButton, (dialog, which) -> {
            Fragment fragment = ma();
            if (fragment instanceof SecretUnlockListener) {
                ((SecretUnlockListener) fragment).onSecretUnlockConfirmed();
            }
        });

        builder.a(android.R.string.cancel, null);
        builder.c(R.string.secret_unlock_notes_title);

        return builder.a();
    }
}
