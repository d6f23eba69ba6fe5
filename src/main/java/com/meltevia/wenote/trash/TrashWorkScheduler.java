/*
 * Schedules the background purge of old trashed notes as a single one-time WorkManager request.
 * scheduleCleanupWork first cancels work under both tags, then enqueues TrashedNoteCleanupWorker
 * with a 4-second delay under its own tag.
 */
package com.meltevia.wenote.trash;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class TrashWorkScheduler {

    public static void cancelCleanupWork() {
        WorkManager workManager = WorkManager.getInstance();
        // Work queued under the DeleteOldTrashWorker tag is cancelled as well, not just the
        // current worker's tag.
        workManager.cancelAllWorkByTag("com.meltevia.wenote.trash.DeleteOldTrashWorker");
        workManager.cancelAllWorkByTag("com.meltevia.wenote.trash.TrashedNoteCleanupWorker");
    }

    public static void scheduleCleanupWork() {
        cancelCleanupWork();

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(TrashedNoteCleanupWorker.class);
        builder.setInitialDelay(4000L, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest request =
                ((OneTimeWorkRequest.Builder) builder.addTag("com.meltevia.wenote.trash.TrashedNoteCleanupWorker")).build();
        WorkManager.getInstance().enqueue(request);
    }
}
