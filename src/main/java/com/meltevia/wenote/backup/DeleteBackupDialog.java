/*
 * Confirmation dialog for deleting one backup, or for the case where no backup is given (null),
 * which gets its own title, warning icon and wording. newInstance stores the backup in the
 * arguments bundle, so it survives the fragment being recreated. On confirm, the dialog passes it
 * to the target fragment if that fragment implements DeleteBackupListener.
 */
package com.meltevia.wenote.backup;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Backup;

public class DeleteBackupDialog extends DialogFragment {
    private int warningIconResId;

    public DeleteBackupDialog() {
    }

    /**
     * Resolves the theme's warningIcon attribute to a resource id. It needs a context, so it runs
     * from onCreateDialog rather than from the constructor.
     */
    private void loadWarningIcon() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.warningIcon, typedValue, true);
        warningIconResId = typedValue.resourceId;
    }

    public static DeleteBackupDialog newInstance(Backup backup) {
        DeleteBackupDialog dialog = new DeleteBackupDialog();
        Bundle args = new Bundle();
        args.putParcelable("INTENT_EXTRA_BACKUP", backup);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        loadWarningIcon();

        Bundle args = getArguments();
        Backup backup = args.getParcelable("INTENT_EXTRA_BACKUP");

        String message;
        String buttonMessage;

        if (backup == null) {
            message = getString(R.string.empty_backup_message);
            buttonMessage = getString(R.string.empty_backup_button);
        } else {
            message = getString(R.string.delete_this_backup_forever_message);
            buttonMessage = getString(R.string.action_delete_backup);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The backup, null or not, is handed back as it is; nothing happens if no target fragment
        // was set or it does not implement the listener.
        builder.setPositiveButton(buttonMessage, (dialog, which) -> {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof DeleteBackupListener) {
                ((DeleteBackupListener) fragment).onDeleteBackup(backup);
            }
        });
        // A null listener means cancel only dismisses the dialog, with no callback.
        builder.setNegativeButton(android.R.string.cancel, null);

        if (backup == null) {
            builder.setTitle(R.string.empty_backup_title);
            builder.setIcon(warningIconResId);
        }

        return builder.create();
    }
}
