/*
 * Shows a log-out confirmation dialog whose message includes a display name passed in through the
 * fragment arguments. The log-out button calls logOut on the target fragment. Callers must create
 * it with newInstance so onCreateDialog finds the name, and set a target fragment to receive the
 * callback.
 */
package com.meltevia.wenote.preference;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;

public class LogOutDialogFragment extends DialogFragment {

    // Create a new instance of this fragment using the provided parameter.
    public static LogOutDialogFragment newInstance(String displayName) {
        LogOutDialogFragment fragment = new LogOutDialogFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        // This key must match the one read back in onCreateDialog.
        args.putString("INTENT_EXTRA_DISPLAY_NAME", displayName);
        // Arguments are restored when the system recreates the fragment, so the name is still
        // there after rotation.
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireArguments throws if the fragment was built without newInstance, and a missing
        // name yields null in the template.
        String message = getString(R.string.preference_log_out_template, requireArguments().getString("INTENT_EXTRA_DISPLAY_NAME"));

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(message);

        builder.setPositiveButton(
                R.string.preference_log_out, (dialog, which) -> {
                    // Only a target fragment implementing LogOutListener is notified; otherwise
                    // the button just dismisses the dialog.
                    Fragment fragment = getTargetFragment();
                    if (fragment instanceof LogOutListener) {
                        ((LogOutListener) fragment).logOut();
                    }
                });

        // A null listener means Cancel only dismisses the dialog, with no callback.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
