package com.meltevia.wenote.backup;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Backup;

/**
 * Confirms restoring a backup. The wording is the same for every backup, including a null one.
 */
public class RestoreBackupDialog extends DialogFragment
{
    public RestoreBackupDialog() {
    }

    public static RestoreBackupDialog newInstance(Backup backup) {
        RestoreBackupDialog dialog = new RestoreBackupDialog();
        Bundle args = new Bundle();
        args.putParcelable("INTENT_EXTRA_BACKUP", backup);
        dialog.m(args);
        return dialog;
    }

    @Override
    public Dialog n(Bundle savedInstanceState) {
        Bundle args = U();
        Backup backup = args.getParcelable("INTENT_EXTRA_BACKUP");
        String message = g(R.string.restore_this_backup_message);
        String buttonMessage = g(R.string.action_restore_backup);

        AlertDialog.Builder builder = new AlertDialog.Builder(P());
        builder.a(message);
        // The confirmation reaches the fragment obtained here only if it implements
        // RestoreBackupListener; any other fragment gets no call.
        builder.b(buttonMessage, (dialog, which) -> {
            Fragment fragment = ma();
            if (fragment instanceof RestoreBackupListener) {
                ((RestoreBackupListener) fragment).onRestoreBackup(backup);
            }
        });
        builder.a(android.R.string.cancel, null);

        return builder.a();
    }
}
