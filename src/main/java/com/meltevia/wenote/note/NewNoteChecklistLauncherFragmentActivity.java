package com.meltevia.wenote.note;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteRepository2;

/**
 * Entry point from outside the app's screens (reminder and sticky notifications, widgets): opens
 * the editor on a stored note (INTENT_EXTRA_ID) or on a new one (INTENT_EXTRA_NOTE), and shows
 * nothing itself. The editor saves the note when it pauses.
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
        finish();
    }

}
