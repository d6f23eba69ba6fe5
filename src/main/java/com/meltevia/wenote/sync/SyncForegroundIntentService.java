/*
 * Runs one Google Drive sync inside a foreground service, showing a silent ongoing notification
 * while SyncWorker.signInAndSync does the work. SyncWorker hands work off to this service when
 * DriveSync asks for foreground execution. Afterwards it reads the auto-sync error flag that the
 * call just set. If sign-in is required, it turns auto-sync off and cancels scheduled work. Any
 * other failure schedules at most one more attempt, 90 minutes later. An exception sets the error
 * flag, and the finally block drops the foreground state whatever the outcome.
 */
package com.meltevia.wenote.sync;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncForegroundIntentService extends IntentService {
  private static final String TAG = "com.meltevia.wenote.sync"
      + ".SyncIntentService";

  public SyncForegroundIntentService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // SyncWorker puts the already-resolved attempt count in this extra; it is 0 when the extra is
    // absent.
    int customRunAttemptCount = intent.getIntExtra(
            "INTENT_EXTRA_CUSTOM_RUN_ATTEMPT_COUNT", 0);

    AppUtils.logEvent(TAG,
                      "customRunAttemptCount",
                      Integer.toString(customRunAttemptCount));

    try {
      AppUtils.logEvent(TAG, "onHandleIntent", "start");

      WeNoteApplication app = WeNoteApplication.getInstance();
      NotificationCompat.Builder builder =
              new NotificationCompat.Builder(app.getApplicationContext(),
                           DriveSync.ensureNotificationChannel());
      builder.setSmallIcon(R.drawable.ic_stat_name);
      builder.setShowWhen(false);
      builder.setContentTitle(app.getString(R.string.auto_sync));
      builder.setContentText(app.getString(R.string.auto_sync_with_google_drive_in_progress));
      builder.setAutoCancel(false);
      builder.setSound((Uri) null);
      builder.setVibrate((long[]) null);

      // DEFAULT_ALL with the sound, vibrate and lights bits cleared leaves only the remaining
      // default bits, so the notification makes no noise, buzz or light.
      int defaults = Notification.DEFAULT_ALL;

      defaults &= ~Notification.DEFAULT_SOUND;
      defaults &= ~Notification.DEFAULT_VIBRATE;
      defaults &= ~Notification.DEFAULT_LIGHTS;

      builder.setDefaults(defaults);

      // Android expects a service started through startForegroundService to call startForeground
      // promptly, so this happens before the long sync.
      startForeground(1, builder.build());

      // signInAndSync sets the error flag from this run's result, so the check below reflects this
      // sync.
      AtomicBoolean signInRequired = SyncWorker.signInAndSync(true);
      if (WeNoteOptions.isAutoSyncErrorFlag()) {
        if (signInRequired.get()) {
          WeNoteOptions.setAutoSyncToGoogleDrive(false);

          WeNoteOptions.setSyncMessageSectionNextShownTimestamp(System.currentTimeMillis());

          WeNoteOptions.setSyncMessageSectionMaxShownCount(0);

          DriveSync.cancelSync();
        } else {
          // 重试
          customRunAttemptCount++;
          // Example: the first run arrives with 0, which is incremented to 1 < 2, so a retry is
          // scheduled carrying 1; that retry increments to 2 and schedules nothing more.
          if (customRunAttemptCount < 2) {
            DriveSync.scheduleSyncWork(
                    TimeUnit.MINUTES.toMillis(90),
                    customRunAttemptCount);
          }
        }
      }
    } catch (Exception e) {
      WeNoteOptions.setAutoSyncErrorFlag(true);

      Log.e(TAG, "", e);

      AppUtils.logEvent(TAG, "fatal", e.getMessage());
    } finally {
      // Passing true also removes the progress notification.
      stopForeground(true);

      AppUtils.logEvent(TAG, "onHandleIntent", "end");
    }
  }
}
