package com.meltevia.wenote.trash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes forever the notes that have stayed in the trash longer than {@link #TRASH_DAYS} days.
 * Queued by {@link TrashWorkScheduler#scheduleCleanupWork()}.
 */
public class TrashedNoteCleanupWorker extends Worker {

    /**
     * How long a note stays in the trash before it is deleted for good (the trash banner tells the
     * user the same number of days).
     */
    public static final int TRASH_DAYS = 30;

    private static final long TRASH_MILLIS = TRASH_DAYS * 24L * 60L * 60L * 1000L;

    public TrashedNoteCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long cutoff = System.currentTimeMillis() - TRASH_MILLIS;
        List<Note> expiredNotes = new ArrayList<>();
        // getLockedNotes() returns the trashed notes.
        for (Note note : NoteRepository2.INSTANCE.getLockedNotes()) {
            if (note.getPlainNote().isTrashed() && note.getPlainNote().getTrashedTimestamp() < cutoff) {
                expiredNotes.add(note);
            }
        }
        if (!expiredNotes.isEmpty()) {
            NoteRepository2.INSTANCE.deleteNotesPermanently(expiredNotes);
        }
        return Result.success();
    }
}
