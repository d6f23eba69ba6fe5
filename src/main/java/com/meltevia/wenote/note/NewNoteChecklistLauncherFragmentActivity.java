package com.meltevia.wenote.note;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.sticky.StickyNotifications;

/**
 * Entry point from outside the app's screens (reminder and sticky notifications, widgets): opens
 * the editor on a stored note (INTENT_EXTRA_ID) or on a new one (INTENT_EXTRA_NOTE), and shows
 * nothing itself. The editor saves the note when it pauses; trash, archive and delete chosen there
 * are applied when it returns.
 */
public class NewNoteChecklistLauncherFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the editor is already open above this activity.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        long id = intent.getLongExtra("INTENT_EXTRA_ID", 0);

        // Tapping a reminder notification also takes it away.
        if (intent.getBooleanExtra("INTENT_CANCEL_REMINDER_NOTIFICATION", false)) {
            ReminderUtils.cancelNotification((int) id);
        }

        Note note = intent.getParcelableExtra("INTENT_EXTRA_NOTE");
        if (note != null) {
            openEditor(note);
            return;
        }

        AppUtils.getIoExecutor().execute(() -> {
            Note stored = NoteRepository2.INSTANCE.getNoteById(id);
            AppUtils.runOnMain(() -> {
                // The note may have been deleted since the notification or widget was made.
                if (stored == null || isFinishing()) {
                    finish();
                } else {
                    openEditor(stored);
                }
            });
        });
    }

    private void openEditor(Note note) {
        Intent intent = new Intent(this, NewGenericFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable)
                (note.getPlainNote().isArchived() ? FragmentType.Archive : FragmentType.Notes));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        applyEditorResult(ViewModelProviders.of(this).get(NoteViewModel.class), resultCode, data);
        finish();
    }

    /**
     * The editor's result is stored as the note lists do: -1 or 6 saved (6 is restored from
     * trash), 2 moved to trash, 3 archived, 4 unarchived, 7 deleted forever.
     */
    public static void applyEditorResult(NoteViewModel noteViewModel, int resultCode, Intent data) {
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        if (note == null) {
            return;
        }
        PlainNote plainNote = note.getPlainNote();
        long now = System.currentTimeMillis();
        if (resultCode == 7) {
            ReminderUtils.cancelAlarm(plainNote.getId());
            StickyNotifications.cancelNotification(plainNote.getId());
            noteViewModel.deleteNote(note);
            return;
        }
        if (resultCode == 2) {
            plainNote.setTrashed(true);
            ReminderUtils.clearReminder(note);
            ReminderUtils.cancelAlarm(plainNote.getId());
            StickyNotifications.unstickNote(note);
            plainNote.setArchived(false);
            plainNote.setPinned(false);
            plainNote.setTrashedTimestamp(now);
        } else if (resultCode == 3) {
            plainNote.setArchived(true);
            plainNote.setPinned(false);
        } else if (resultCode == 4) {
            plainNote.setArchived(false);
        } else if (resultCode != Activity.RESULT_OK && resultCode != 6) {
            return;
        }
        plainNote.setSyncedTimestamp(now);
        noteViewModel.saveNote(note);
    }

}
