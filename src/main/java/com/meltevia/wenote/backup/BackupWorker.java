package com.meltevia.wenote.backup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupViewModel;

/**
 * The periodic auto backup that BackupUtils.scheduleBackupWork enqueues. It backs up only when
 * auto backup is on, the backup folder can be written and the notes changed since the last one.
 */
public class BackupWorker extends Worker {

    public BackupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (!WeNoteOptions.isAutoBackup()) {
            return Result.success();
        }
        if (!BackupUtils.hasWriteStoragePermission() || !BackupUtils.isBackupDirectoryAvailable()) {
            return Result.failure();
        }
        if (!BackupUtils.needsAutoBackup()) {
            return Result.success();
        }
        return BackupUtils.performBackup(new BackupViewModel(), Backup.Type.Auto)
                ? Result.success() : Result.failure();
    }
}
