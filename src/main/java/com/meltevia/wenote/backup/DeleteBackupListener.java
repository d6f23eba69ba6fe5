/*
 * Callback that a target fragment implements to learn which backup to delete.
 */
package com.meltevia.wenote.backup;

import com.meltevia.wenote.model.Backup;

public interface DeleteBackupListener {
    void onDeleteBackup(Backup backup);
}
