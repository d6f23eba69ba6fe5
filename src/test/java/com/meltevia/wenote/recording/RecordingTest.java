/*
 * Tests voice recordings in the note editors under Robolectric, with the metadata retriever
 * shadowed so every recording reads as 3000 ms. Tests open a checklist or text editor and start
 * recording or playback through views. Private fields such as the dialog's player and recorder and
 * the editor's file observer are reached by reflection to stand in for system callbacks. The
 * purchase flag one test sets lives in WeNoteOptions' private shopFlags map, which unpay clears
 * after every test. The last test stores a note holding one file, schedules the orphan clean-up
 * and runs the worker itself.
 */
package com.meltevia.wenote.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.checklist.NewChecklistFragment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.note.NoteEditorTest;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Voice recordings: the purchase gate, record and save, the editor's list with play and delete,
 * and the orphan clean-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.ShadowDurationRetriever.class)
public class RecordingTest {

    /**
     * Every recording reads as three seconds long; the platform's decoder isn't there.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowDurationRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Returns "3000" only for the duration key and null for every other key; this is where the
         * saved length of 3000 and the row text 0:03 come from.
         */
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            return keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION ? "3000" : null;
        }
    }

    @After
    public void unpay() throws Exception {
        // shopFlags is private, so reflection is used to remove the Recording entry and undo
        // setShopFlag; a later test's purchase gate would otherwise still see it as paid.
        Field field = WeNoteOptions.class.getDeclaredField("shopFlags");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(WeNoteOptions.INSTANCE)).remove(Shop.Recording);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field declared on the owner's own runtime class; getDeclaredField does not
     * see inherited fields.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Opens an empty checklist note in the generic editor, passing the note and the Notes fragment
     * type as extras, and returns the fragment in the content container.
     */
    private static NewChecklistFragment openChecklist() {
        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Checklist);
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Notes);
        NewGenericFragmentActivity activity = Robolectric.buildActivity(NewGenericFragmentActivity.class, intent).setup().get();
        idle();
        return (NewChecklistFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Depth-first walk that adds every view with the id to found. It returns the first match
     * overall, or null, because the answer is read from the shared list rather than from the
     * recursive calls.
     */
    private static View findWithId(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWithId(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Forces an exact 1080 by 1920 layout so list rows are created, then returns the first play
     * button; null means no recording row is shown.
     */
    private static View recordingRow(NewChecklistFragment editor) {
        View root = editor.requireView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return findWithId(root, R.id.play_image_button, new ArrayList<>());
    }

    @Test
    public void unpaidRecordingOpensShopInsteadOfRecorder() {
        NewChecklistFragment editor = openChecklist();
        // Without the Recording shop flag, the tap must open the shop dialog and never the
        // recording dialog.
        editor.requireView().findViewById(R.id.recording_linear_layout).performClick();
        idle();

        FragmentManager manager = editor.getParentFragmentManager();
        assertNotNull(manager.findFragmentByTag("SHOP_DIALOG_FRAGMENT"));
        assertNull(manager.findFragmentByTag("RECORDING_DIALOG_FRAGMENT"));
    }

    @Test
    public void recordingIsSavedListedPlayedAndDeleted() throws Exception {
        // Paid, set by the test only.
        WeNoteOptions.INSTANCE.setShopFlag(Shop.Recording);
        // RECORD_AUDIO is granted on the application, and the player's info provider gives any
        // source a 300 ms length, so the start cue's player can be prepared and completed.
        shadowOf(WeNoteApplication.instance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));

        NewChecklistFragment editor = openChecklist();
        editor.requireView().findViewById(R.id.recording_linear_layout).performClick();
        idle();
        FragmentManager manager = editor.getParentFragmentManager();
        RecordingDialogFragment dialog = (RecordingDialogFragment) manager.findFragmentByTag("RECORDING_DIALOG_FRAGMENT");
        assertNotNull(dialog);

        // The start cue ends, then the microphone records into the mic file. The clock is not
        // advanced while the ripple runs: Robolectric would draw its frames without end.
        shadowOf((MediaPlayer) field(dialog, "mediaPlayer")).invokeCompletionListener();
        // Once the cue completes, the recorder must be recording from the microphone into the mic
        // file path.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(dialog, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(RecordingUtils.getMicFilePath(), recorder.getOutputPath());
        // Four bytes are written so that a non-empty mic file exists for the editor to pick up.
        Files.write(new File(RecordingUtils.getMicFilePath()).toPath(), new byte[]{1, 2, 3, 4});

        // The user closes the dialog.
        dialog.onDismiss(dialog.getDialog());
        idle();
        // Dismissing must release the recorder and null its field.
        assertNull(field(dialog, "mediaRecorder"));
        // The system reports the closed mic file to the editor.
        ((FileObserver) field(editor, "recordingFileObserver")).onEvent(FileObserver.CLOSE_WRITE, null);
        // An empty task is submitted to the IO executor and awaited, then the looper is idled,
        // giving the editor's follow-up work time to finish before the note is read.
        AppUtils.getIoExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();

        List<Recording> recordings = editor.getNote().getRecordings();
        assertEquals(1, recordings.size());
        Recording recording = recordings.get(0);
        // The length 3000 comes from the shadowed retriever. The saved file must sit directly in
        // the recording directory, compared by canonical path.
        assertEquals(3000, recording.getLength());
        File saved = new File(recording.getPath());
        assertTrue(saved.isFile());
        assertEquals(new File(UserDataDirectory.Recording.get()).getCanonicalPath(), saved.getParent());

        View play = recordingRow(editor);
        assertNotNull(play);
        View row = (View) play.getParent();
        // 3000 ms is shown as 0:03 in the row's text view.
        assertEquals("0:03", ((TextView) row.findViewById(R.id.text_view)).getText().toString());

        // Playback state is asked of the editor rather than read from a player.
        play.performClick();
        idle();
        assertTrue(editor.isPlaying(recording));

        // Deleting removes the recording from the note; after a fresh layout, no play button
        // remains.
        row.findViewById(R.id.delete_image_button).performClick();
        idle();
        assertTrue(editor.getNote().getRecordings().isEmpty());
        assertNull(recordingRow(editor));
    }

    @Test
    public void textNoteRecordingPlaysWithAMovingBar() throws Exception {
        // A 3000 ms media length matches the recording's stored length, so the bar's maximum and
        // its progress are measured on the same scale.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Note note = NoteEditorTest.newNote(PlainNote.Type.Text);
        Recording recording = new Recording();
        recording.setPath(new File(UserDataDirectory.Recording.get(), "a.m4a").getPath());
        recording.setLength(3000);
        note.getRecordings().add(recording);
        NewGenericFragmentActivity editor = NoteEditorTest.open(note).get();

        editor.findViewById(R.id.play_image_button).performClick();
        // Advancing the looper by one second lets progress updates run, so the light bar must show
        // progress above 0 out of a maximum of 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ProgressBar bar = editor.findViewById(R.id.progress_bar_light);
        assertEquals(3000, bar.getMax());
        assertTrue(bar.getProgress() > 0);
    }

    @Test
    public void aRecordingThatCannotBeOpenedCanBeTappedAgain() {
        Note note = NoteEditorTest.newNote(PlainNote.Type.Text);
        Recording recording = new Recording();
        recording.setPath(new File(UserDataDirectory.Recording.get(), "gone.m4a").getPath());
        note.getRecordings().add(recording);
        // The shadow player throws IOException when this path is set as the data source, so
        // opening the recording fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(recording.getPath()), new IOException());
        NewGenericFragmentActivity editor = NoteEditorTest.open(note).get();

        View play = editor.findViewById(R.id.play_image_button);
        // Two taps in a row: the second must still be handled after the first failure, and the
        // latest toast must be the failure message.
        play.performClick();
        play.performClick();
        idle();
        assertEquals(editor.getString(R.string.play_recording_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orphanCleanupDeletesOnlyRecordingsNoNoteHolds() throws Exception {
        // kept is referenced by a stored note; orphan is referenced by none.
        File dir = new File(UserDataDirectory.Recording.get());
        dir.mkdirs();
        File kept = new File(dir, "kept.m4a");
        File orphan = new File(dir, "orphan.m4a");
        Files.write(kept.toPath(), new byte[]{1});
        Files.write(orphan.toPath(), new byte[]{2});

        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Text);
        note.getRecordings().add(RecordingUtils.createRecording(kept, 1000));
        FutureTask<Long> insert = new FutureTask<>(() -> NoteRepository2.INSTANCE.insertNote(note, new ArrayList<>()));
        DatabaseSync.getExecutor().execute(insert);
        insert.get(10, TimeUnit.SECONDS);

        // No editor open and no UI started in this process.
        WeNoteOptions.setDirty(false);
        WeNoteOptions.setLoaded(false);
        WeNoteOptions.setShouldDeleteOrphanRecordings(true);
        RecordingUtils.scheduleOrphanCleanup();
        List<WorkInfo> work = WorkManager.getInstance(WeNoteApplication.instance())
                .getWorkInfosByTag(DeleteOrphanRecordingsWorker.class.getName()).get(10, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // WorkerParameters are built by hand with a random id and a direct executor, so the worker
        // can be constructed and run without WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        DeleteOrphanRecordingsWorker worker = new DeleteOrphanRecordingsWorker(WeNoteApplication.instance(), parameters);
        // doWork runs on a new thread with a ten second limit. Afterwards kept must survive,
        // orphan must be gone and the flag must be cleared.
        FutureTask<Object> run = new FutureTask<>(worker::doWork);
        new Thread(run).start();
        run.get(10, TimeUnit.SECONDS);

        assertTrue(kept.exists());
        assertFalse(orphan.exists());
        assertFalse(WeNoteOptions.isShouldDeleteOrphanRecordings());
    }
}
