/*
 * WorkManager worker that performs the Drive sync, either by starting SyncForegroundIntentService
 * or by syncing inline. Both paths go through signInAndSync, which silently signs in, syncs, and
 * records the outcome in the auto-sync error flag. It returns whether interactive sign-in is
 * needed. doWork runs under a static lock, which getLock exposes so other code can exclude a
 * running sync. On failure, a required sign-in disables auto-sync and fails the work. Other errors
 * retry until the attempt count reaches 2.
 */
package com.meltevia.wenote.sync;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 同步工作
 */
public class SyncWorker extends Worker {
  private static final Object lock = new Object();

  public SyncWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  /**
   * 静默登录再同步
   *
   * @param runAsForegroundService 作为前台服务执行
   * @return AtomicBoolean
   */
  static AtomicBoolean signInAndSync(boolean runAsForegroundService) {
    String tag = "com.meltevia.wenote.sync.SyncWorker";

    AppUtils.logEvent(tag,
                      "runAsForegroundService",
                      Boolean.toString(runAsForegroundService));

    // A local view model that nothing outside this method observes, because there is no UI on this
    // path.
    SyncViewModel syncViewModel = new SyncViewModel();
    AtomicBoolean signInRequired = new AtomicBoolean(false);
    boolean silentSignInThenSyncSuccess =
            DriveSync.silentSignInThenSync(
                    syncViewModel,
                    signInRequired,
                    false,
                    false);
    AppUtils.logEvent(tag,
                      "silentSignInThenSync",
                      Boolean.toString(silentSignInThenSyncSuccess));

    if (signInRequired.get()) {
      AppUtils.logEvent(tag, "silentSignInThenSync", "signInRequired");
    }

    // The error flag is how both callers learn the outcome, since only signInRequired is returned.
    if (silentSignInThenSyncSuccess) {
      WeNoteOptions.setAutoSyncErrorFlag(false);
    } else {
      WeNoteOptions.setAutoSyncErrorFlag(true);
    }

    return signInRequired;
  }

  /**
   * Code that synchronizes on this object cannot run while doWork holds it.
   */
  public static Object getLock() {
    return lock;
  }

  @Override
  public ListenableWorker.Result doWork() {
    synchronized (lock) {
      return doSyncWork();
    }
  }

  public ListenableWorker.Result doSyncWork() {
    int customRunAttemptCount = getInputData().getInt("CUSTOM_RUN_ATTEMPT_COUNT_KEY", 0);

    int runAttemptCount = getRunAttemptCount();

    // Combines the count carried in input data by rescheduled work with WorkManager's own retry
    // count; e.g. input 1 and runAttemptCount 0 gives 1.
    customRunAttemptCount =
            Math.max(customRunAttemptCount, runAttemptCount);

    if (DriveSync.shouldRunAsForegroundService()) {
      Intent forgroundServiceIntent =
              new Intent(WeNoteApplication.getInstance(),
                         SyncForegroundIntentService.class);
      forgroundServiceIntent.putExtra(
              "INTENT_EXTRA_CUSTOM_RUN_ATTEMPT_COUNT",
              customRunAttemptCount);
      ContextCompat.startForegroundService(
              WeNoteApplication.getInstance(),
              forgroundServiceIntent);
      // Success here only means the hand-off happened; the service handles the sync result and any
      // retry itself.
      return Result.success();
    }

    AtomicBoolean signInRequired = signInAndSync(false);
    if (!WeNoteOptions.isAutoSyncErrorFlag()) {
      return Result.success();
    }

    if (signInRequired.get()) {
      // Auto-sync to Google Drive has been disabled
      WeNoteOptions.setAutoSyncToGoogleDrive(false);
      WeNoteOptions.setSyncMessageSectionNextShownTimestamp(System.currentTimeMillis());

      WeNoteOptions.setSyncMessageSectionMaxShownCount(0);

      DriveSync.cancelSync();

      return Result.failure();
    }

    // Example: a first failure goes 0 to 1 and returns retry; on the rerun runAttemptCount is 1,
    // so max gives 1, a second failure makes it 2 and returns failure.
    customRunAttemptCount++;
    if (customRunAttemptCount >= 2) {
      return Result.failure();
    }

    return Result.retry();
  }
}
