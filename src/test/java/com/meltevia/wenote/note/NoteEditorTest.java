/*
 * Robolectric tests of the text-note editor, plus the public static helpers that
 * ChecklistEditorTest imports. open puts the note and the fragment type into the intent extras the
 * editor reads, builds NewGenericFragmentActivity through create, start and resume, and idles the
 * main looper. Saved notes are checked through pauseAndLoad: pausing triggers the auto-save, and
 * an empty task on DatabaseSync's executor waits out the save. The id held in TimestampViewModel
 * then loads the stored note back. The tests cover save and reopen, color and label,
 * text-checklist conversion, the empty note and deleting from the trash.
 */
package com.meltevia.wenote.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TimestampViewModel;
import com.meltevia.wenote.note.label.LabelDialogListener;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The text note editor, driven through NewGenericFragmentActivity as the notes list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    public static ActivityController<NewGenericFragmentActivity> open(Note note) {
        // Uses the Notes fragment type, the one the plain notes list opens.
        return open(note, FragmentType.Notes);
    }

    public static ActivityController<NewGenericFragmentActivity> open(Note note, FragmentType type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        // The cast selects the putExtra overload that takes a Parcelable, so the type is written
        // as one.
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) type);
        ActivityController<NewGenericFragmentActivity> controller =
                Robolectric.buildActivity(NewGenericFragmentActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * A new note as the notes list makes it.
     */
    public static Note newNote(PlainNote.Type type) {
        Note note = new Note();
        note.getPlainNote().setType(type);
        note.getPlainNote().setCreatedTimestamp(System.currentTimeMillis());
        // Clearing the reminder gives the new note the no-reminder state before the editor sees
        // it.
        ReminderUtils.clearReminder(note);
        return note;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs on the database thread, after everything queued there before.
     */
    public static <T> T onDatabase(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        DatabaseSync.getExecutor().execute(task);
        // Waits at most 10 seconds and throws TimeoutException instead of hanging; the idle that
        // follows runs any main-thread work the task posted.
        T result = task.get(10, TimeUnit.SECONDS);
        idle();
        return result;
    }

    /**
     * Pauses the editor (auto-save) and returns the stored note.
     */
    public static Note pauseAndLoad(ActivityController<NewGenericFragmentActivity> controller) throws Exception {
        controller.pause();
        // The no-op task acts only as a barrier: it returns once the save queued by the pause has
        // run.
        onDatabase(() -> null);
        Long id = ViewModelProviders.of(controller.get()).get(TimestampViewModel.class)
                .getTimestamp().getValue();
        // The editor records the saved note's id in TimestampViewModel; null or 0 here would mean
        // nothing was stored.
        assertTrue(id != null && id > 0);
        return onDatabase(() -> NoteRepository2.INSTANCE.getNoteById(id));
    }

    /**
     * Types into the title as the user does: with the title focused.
     */
    public static void typeTitle(NewGenericFragmentActivity activity, String title) {
        EditText titleEditText = activity.findViewById(R.id.title_edit_text);
        titleEditText.requestFocus();
        titleEditText.setText(title);
    }

    public static Fragment content(NewGenericFragmentActivity activity) {
        // The editor's fragment is hosted in R.id.content, so it is the one found there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void textNoteIsSavedOnPauseAndReopens() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Text));
        NewGenericFragmentActivity activity = controller.get();
        typeTitle(activity, "Shopping");
        ((EditText) activity.findViewById(R.id.body_edit_text)).setText("Milk\nBread");

        Note saved = pauseAndLoad(controller);
        assertEquals("Shopping", saved.getPlainNote().getTitle());
        assertEquals("Milk\nBread", saved.getPlainNote().getPlainBody());

        // A second pause writes the same row again.
        controller.resume();
        ((EditText) activity.findViewById(R.id.body_edit_text)).setText("Milk");
        Note again = pauseAndLoad(controller);
        // The same id shows that the second pause updated the existing row rather than inserting
        // another.
        assertEquals(saved.getPlainNote().getId(), again.getPlainNote().getId());
        assertEquals("Milk", again.getPlainNote().getPlainBody());

        // Reopening from the stored note fills the title and body from what was saved.
        NewGenericFragmentActivity reopened = open(again).get();
        assertEquals("Shopping",
                ((EditText) reopened.findViewById(R.id.title_edit_text)).getText().toString());
        assertEquals("Milk",
                ((EditText) reopened.findViewById(R.id.body_edit_text)).getText().toString());
    }

    @Test
    public void colorAndLabelChosenInEditorAreStored() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Text));
        NewGenericFragmentActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.body_edit_text)).setText("Call Anna");

        activity.findViewById(R.id.color_image_button).performClick();
        idle();
        List<View> swatches = new ArrayList<>();
        // The color dialog's swatches are found as the views that have both a content description
        // and a click listener, in layout order; clicking index 3 is expected to store color index
        // 3.
        collectClickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), swatches);
        swatches.get(3).performClick();
        idle();
        ((LabelDialogListener) content(activity)).onLabelSelected("Work");

        Note saved = pauseAndLoad(controller);
        assertEquals(3, saved.getPlainNote().getColorIndex());
        assertEquals("Work", saved.getPlainNote().getLabel());
    }

    private static void collectClickable(View view, List<View> out) {
        // A depth-first walk that adds a parent before its children, which keeps the list in
        // layout order.
        if (view.getContentDescription() != null && view.hasOnClickListeners()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectClickable(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void textNoteBecomesChecklistAndBack() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Text));
        NewGenericFragmentActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.body_edit_text)).setText("Eggs\nTea");

        // The first click turns the text into a checklist with one item per line, so "Eggs\nTea"
        // becomes [Eggs, Tea]; the second click joins the items back with a newline.
        shadowOf(activity).clickMenuItem(R.id.action_checkboxes);
        idle();
        Note checklist = pauseAndLoad(controller);
        assertEquals(PlainNote.Type.Checklist, checklist.getPlainNote().getType());
        assertEquals(2, checklist.getPlainNote().getChecklists().size());
        assertEquals("Tea", checklist.getPlainNote().getChecklists().get(1).getText());

        // Resuming first means the next pause triggers a fresh save.
        controller.resume();
        shadowOf(activity).clickMenuItem(R.id.action_checkboxes);
        idle();
        Note text = pauseAndLoad(controller);
        assertEquals(PlainNote.Type.Text, text.getPlainNote().getType());
        assertEquals("Eggs\nTea", text.getPlainNote().getPlainBody());
    }

    @Test
    public void emptyNewNoteIsNotSaved() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Text));
        controller.pause();
        onDatabase(() -> null);
        // An empty new note is never given an id, so the value is still null after the pause and
        // the database barrier.
        assertNull(ViewModelProviders.of(controller.get()).get(TimestampViewModel.class)
                .getTimestamp().getValue());
    }

    @Test
    public void deleteForeverFromTrashIsConfirmedThenReported() throws Exception {
        Note note = newNote(PlainNote.Type.Text);
        note.getPlainNote().setTitle("Old");
        note.getPlainNote().setTrashed(true);
        // The note is inserted directly as trashed and given its stored id, so the editor opens it
        // in Trash mode against the real row.
        long id = onDatabase(() -> NoteRepository2.INSTANCE.insertNote(note, new ArrayList<>()));
        note.getPlainNote().setId(id);
        NewGenericFragmentActivity activity = open(note, FragmentType.Trash).get();

        shadowOf(activity).clickMenuItem(R.id.action_delete_forever);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // The activity finishes with result code 7 and returns the deleted note in
        // INTENT_EXTRA_NOTE, so its caller can tell which note was removed.
        assertEquals(7, shadowOf(activity).getResultCode());
        Note reported = shadowOf(activity).getResultIntent().getParcelableExtra("INTENT_EXTRA_NOTE");
        assertEquals(id, reported.getPlainNote().getId());
    }
}
