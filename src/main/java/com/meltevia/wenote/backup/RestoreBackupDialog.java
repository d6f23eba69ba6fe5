/*
 * Asks the user to confirm restoring a backup. newInstance stores the backup in the arguments
 * bundle. When the positive button is pressed, the backup is handed to the target fragment if that
 * fragment implements RestoreBackupListener.
 */
package com.meltevia.wenote.backup;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Backup;

public class RestoreBackupDialog extends DialogFragment
{
    public RestoreBackupDialog() {
    }

    public static RestoreBackupDialog newInstance(Backup backup) {
        RestoreBackupDialog dialog = new RestoreBackupDialog();
        Bundle args = new Bundle();
        args.putParcelable("INTENT_EXTRA_BACKUP", backup);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read back under the same key that newInstance used; a different key would give null.
        Backup backup = args.getParcelable("INTENT_EXTRA_BACKUP");
        String message = getString(R.string.restore_this_backup_message);
        String buttonMessage = getString(R.string.action_restore_backup);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // No call is made when there is no target fragment or it does not implement
        // RestoreBackupListener; cancel only dismisses the dialog.
        builder.setPositiveButton(buttonMessage, (dialog, which) -> {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof RestoreBackupListener) {
                ((RestoreBackupListener) fragment).onRestoreBackup(backup);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
