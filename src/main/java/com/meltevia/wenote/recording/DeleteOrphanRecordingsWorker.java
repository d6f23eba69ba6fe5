/*
 * Background job that removes orphan recordings while holding SyncWorker's lock, so it never runs
 * at the same time as other code synchronised on that same lock. On success it clears the option
 * flag that requests this cleanup.
 */
package com.meltevia.wenote.recording;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.sync.SyncWorker;

public class DeleteOrphanRecordingsWorker extends Worker {
    public DeleteOrphanRecordingsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @Override
    public ListenableWorker.Result doWork() {
        synchronized (SyncWorker.getLock()) {
            return deleteOrphanRecordings();
        }
    }

    public ListenableWorker.Result deleteOrphanRecordings() {
        // When options are loaded or dirty, it skips deletion and logs failure; every path returns
        // success, so WorkManager does not retry.
        if (WeNoteOptions.isLoaded() || WeNoteOptions.isDirty()) {
            AppUtils.logEvent(getClass().getName(), "_doWork", "failure");
            return ListenableWorker.Result.success();
        }

        if (RecordingUtils.deleteOrphanRecordings()) {
            WeNoteOptions.setShouldDeleteOrphanRecordings(false);
            AppUtils.logEvent(getClass().getName(), "_doWork", "success");
        } else {
            AppUtils.logEvent(getClass().getName(), "_doWork", "unknown");
        }

        return ListenableWorker.Result.success();
    }
}
