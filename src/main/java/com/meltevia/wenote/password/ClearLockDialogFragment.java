package com.meltevia.wenote.password;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.n;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.d_2;

import com.meltevia.wenote.R;

/**
 * Clear locked dialog.
 */
public class ClearLockDialogFragment extends d_2 {
    private int warningIconResId;

    private void loadWarningIconAttr() {
        Context context = d();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.warningIcon, typedValue, true);
        warningIconResId = typedValue.resourceId;
    }

    public static ClearLockDialogFragment newInstance(int lockedCount) {
        ClearLockDialogFragment frag = new ClearLockDialogFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_EXTRA_LOCKED_NOTE_COUNT", lockedCount);
        frag.m(args);
        return frag;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        loadWarningIconAttr();
        int lockedCount = U().getInt("INTENT_EXTRA_LOCKED_NOTE_COUNT");

        String message = ga().getQuantityString(R.plurals.clear_lock_message_template,
                lockedCount,  lockedCount);
        String clearButton = g(R.string.clear_lock_button);

        n.a_2 builder = new n.a_2(P());
        builder.a(message);
        builder.a(warningIconResId);

        builder.b(clearButton, (dialog, which) -> {
            Fragment fragment = ma();
            if (fragment instanceof ClearLockListener) {
                ((ClearLockListener) fragment).onClearLockConfirmed();
            }
        });

        builder.a(android.R.string.cancel, null);
        builder.c(R.string.clear_lock_title);

        return builder.a();
    }
}
