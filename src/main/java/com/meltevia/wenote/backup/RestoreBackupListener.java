/*
 * Callback that a target fragment implements to receive the backup to restore.
 */
package com.meltevia.wenote.backup;

import com.meltevia.wenote.model.Backup;

public interface RestoreBackupListener {
    void onRestoreBackup(Backup backup);
}
