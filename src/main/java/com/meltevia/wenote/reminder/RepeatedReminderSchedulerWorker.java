package com.meltevia.wenote.reminder;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.List;

/**
 * Runs once a day and re-arms the alarm of every repeating reminder, so a repeat whose alarm was
 * lost (an app update, a cleared alarm list) still fires on its next occurrence.
 */
public class RepeatedReminderSchedulerWorker extends Worker {

    public RepeatedReminderSchedulerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final long now = System.currentTimeMillis();

        final List<Note> notes = NoteRepository2.INSTANCE.getNotesByTab(now);

        for (Note note : notes) {
            PlainNote pn = note.getPlainNote();
            if (ReminderUtils.isNoRepeat(pn.getReminderRepeat())) {
                continue;
            }

            long oldReminderTimestamp = pn.getReminderActiveTimestamp();

            ReminderUtils.scheduleNoteReminder(note);

            long newReminderTimestamp = pn.getReminderActiveTimestamp();

            // As after a boot, only a changed next occurrence is written back.
            if (newReminderTimestamp > 0 && newReminderTimestamp != oldReminderTimestamp) {
                NoteRepository2.INSTANCE.copyNotesBetweenTabs(pn.getId(), newReminderTimestamp, System.currentTimeMillis());
            }
        }

        return Result.success();
    }

}
