/*
 * Handles the unstick broadcast: it returns early for any other action or for an id that fails the
 * isPositive check, and otherwise cancels the note's notification and asks the repository to store
 * the note as not sticky, with icon None and the current time.
 */
package com.meltevia.wenote.sticky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.repository.NoteRepository2;

/**
 * The "Unstick" action of a sticky note's notification: takes the notification away and stores
 * the note as no longer sticky.
 */
public class UnstickStickyBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_UNSTICK = "com.meltevia.wenote.sticky.UnstickStickyBroadcastReceiver.ACTION_UNSTICK";

    public static final String EXTRA_NOTE_ID = "com.meltevia.wenote.sticky.UnstickStickyBroadcastReceiver.EXTRA_NOTE_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_UNSTICK.equals(intent.getAction())) {
            return;
        }
        // A missing extra yields the default 0.
        final long id = intent.getLongExtra(EXTRA_NOTE_ID, 0);
        if (!AppUtils.isPositive(id)) {
            return;
        }

        // Cancels the notification before queueing the database update.
        StickyNotifications.cancelNotification(id);
        NoteRepository2.INSTANCE.setNoteStickyAsync(id, false, StickyIcon.None, System.currentTimeMillis());
    }

}
