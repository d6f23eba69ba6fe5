/*
 * Runs after an alarm fires, started by AlarmBroadcastReceiver. It moves the fired note between
 * tabs at the fire time and copies it for the next occurrence when one exists. If a note list
 * config exists, it asks the receiver to refresh widgets. The PendingResult is finished in a
 * finally block, so the broadcast ends even if a repository call throws.
 */
package com.meltevia.wenote.reminder;

import android.content.BroadcastReceiver;

import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.repository.NoteRepository2;

class ReminderAlarmThread extends Thread {

    final AlarmBroadcastReceiver receiver;

    final long noteId;
    final long currentTimeMillis;
    final long nextReminderTimestamp;

    final BroadcastReceiver.PendingResult pendingResult;

    ReminderAlarmThread(AlarmBroadcastReceiver receiver,
            long noteId, long currentTimeMillis, long nextReminderTimestamp,
            BroadcastReceiver.PendingResult pendingResult) {
        super();
        this.receiver = receiver;
        this.noteId = noteId;
        this.currentTimeMillis = currentTimeMillis;
        this.nextReminderTimestamp = nextReminderTimestamp;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        try {
            NoteRepository2.INSTANCE.moveNotesBetweenTabs(noteId, currentTimeMillis, currentTimeMillis);

            // A next timestamp of 0 or less means there is no further occurrence, so no copy is
            // made.
            if (nextReminderTimestamp > 0) {
                NoteRepository2.INSTANCE.copyNotesBetweenTabs(noteId, nextReminderTimestamp, System.currentTimeMillis());
            }

            if (NoteListConfigRepository.INSTANCE.hasNoteListConfig()) {
                receiver.enqueueWidgetRefresh();
            }
        } finally {
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }

}
