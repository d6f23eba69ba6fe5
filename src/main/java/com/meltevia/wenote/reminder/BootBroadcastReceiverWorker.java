/*
 * Rebuilds reminder state in the background. For each note from getNotesByTab it reschedules the
 * reminder and copies the note for a changed active timestamp. It then resets the widget midnight
 * refresher and reposts sticky notifications for reminder notes. A static lock serialises runs, so
 * two workers never reschedule at the same time.
 */
package com.meltevia.wenote.reminder;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.widget.AppWidgetUtils;

import java.util.List;

public class BootBroadcastReceiverWorker extends Worker {

    public BootBroadcastReceiverWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Static, so it is shared by every worker instance in the process rather than held per
     * instance.
     */
    private static final Object lock = new Object();

    @Override
    public Result doWork() {
        synchronized (lock) {
            return rescheduleAllReminders();
        }
    }

    public Result rescheduleAllReminders() {
        final long now = System.currentTimeMillis();

        final List<Note> notes = NoteRepository2.INSTANCE.getNotesByTab(now);

        for (Note note : notes) {
            PlainNote pn = note.getPlainNote();

            long id = pn.getId();

            // Reading the active timestamp before and after scheduleNoteReminder shows whether
            // scheduling set a new time, and only then is a copy made. For example, old 1000 and
            // new 5000 copies the note; old 5000 and new 5000, or any new 0, does not.
            long oldReminderTimestamp = pn.getReminderActiveTimestamp();

            ReminderUtils.scheduleNoteReminder(note);

            long newReminderTimestamp = pn.getReminderActiveTimestamp();

            if (newReminderTimestamp > 0 && newReminderTimestamp != oldReminderTimestamp) {
                NoteRepository2.INSTANCE.copyNotesBetweenTabs(id, newReminderTimestamp, System.currentTimeMillis());
            }
        }

        // The refresher is always cancelled first so reinstalling never leaves two, and it is
        // reinstalled only when a note list config exists.
        if (NoteListConfigRepository.INSTANCE.hasNoteListConfig()) {
            AppWidgetUtils.cancelMidnightRefresher();
            AppWidgetUtils.installMidnightRefresher();
        } else {
            AppWidgetUtils.cancelMidnightRefresher();
        }

        List<Note> stickyNotes = NoteRepository2.INSTANCE.getReminderNotes();

        for (Note note : stickyNotes) {
            StickyNotifications.showStickyNote(note);
        }

        return Result.success();
    }

}
