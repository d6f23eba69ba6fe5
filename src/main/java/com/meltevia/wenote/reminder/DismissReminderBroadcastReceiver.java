/*
 * Handles the Dismiss action of a pinned reminder notification: it reads the note id as a long and
 * cancels that notification through ReminderUtils.
 */
package com.meltevia.wenote.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DismissReminderBroadcastReceiver extends BroadcastReceiver {

    public static String dismissAction = "com.meltevia.wenote.reminder.action.DISMISS";
    public static String notificationIdExtra = "INTENT_EXTRA_NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        long notificationId = intent.getExtras().getLong(notificationIdExtra);
        // The cast matches the (int) noteId used when the notification was posted, so both refer
        // to the same notification id.
        int notificationIntId = (int) notificationId;
        ReminderUtils.cancelNotification(notificationIntId);
    }

}
