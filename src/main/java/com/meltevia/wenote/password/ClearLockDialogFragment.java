/*
 * Builds a confirmation dialog that shows how many notes are locked in a pluralized message, with
 * a warning icon taken from the theme. newInstance stores the count in the arguments and
 * onCreateDialog reads it back. The positive button notifies the target fragment through
 * ClearLockListener.
 */
package com.meltevia.wenote.password;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import com.meltevia.wenote.R;

/**
 * Clear locked dialog.
 */
public class ClearLockDialogFragment extends DialogFragment {
    /**
     * Drawable resource id resolved from the theme; loadWarningIconAttr fills it before the
     * builder uses it.
     */
    private int warningIconResId;

    /**
     * Needs an attached context. With resolveRefs true, references are followed, so resourceId
     * names the final drawable.
     */
    private void loadWarningIconAttr() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.warningIcon, typedValue, true);
        warningIconResId = typedValue.resourceId;
    }

    public static ClearLockDialogFragment newInstance(int lockedCount) {
        ClearLockDialogFragment frag = new ClearLockDialogFragment();
        Bundle args = new Bundle();
        args.putInt("INTENT_EXTRA_LOCKED_NOTE_COUNT", lockedCount);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loadWarningIconAttr();
        // An absent argument reads as 0.
        int lockedCount = getArguments().getInt("INTENT_EXTRA_LOCKED_NOTE_COUNT");

        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so a count of 3 selects the plural text and fills it with 3.
        String message = getResources().getQuantityString(R.plurals.clear_lock_message_template,
                lockedCount,  lockedCount);
        String clearButton = getString(R.string.clear_lock_button);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setIcon(warningIconResId);

        // Only a target fragment that implements ClearLockListener is notified; otherwise the
        // click just closes the dialog.
        builder.setPositiveButton(clearButton, (dialog, which) -> {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof ClearLockListener) {
                ((ClearLockListener) fragment).onClearLockConfirmed();
            }
        });

        // A null listener means cancel only dismisses the dialog, with no callback.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(R.string.clear_lock_title);

        return builder.create();
    }
}
