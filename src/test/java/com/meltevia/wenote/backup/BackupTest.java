/*
 * Tests local backups: making one from the screen or directly, restoring it, sharing and exporting
 * its zip, importing that zip back, browsing notes inside a backup, deleting backups, and the
 * auto-backup worker. Direct database reads and writes go through Workers.inBackground, because
 * Room does not allow them on the main thread. The asynchronous BackupUtils and view-model calls
 * run on the DatabaseSync executor, and drain waits for that executor and idles the main looper so
 * LiveData results arrive. Each test starts with storage permissions granted and an empty backup
 * folder.
 */
package com.meltevia.wenote.backup;

import static com.meltevia.wenote.Workers.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.work.Data;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.ListsTestRig;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.Workers;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupViewModel;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.StatusViewModel;
import com.meltevia.wenote.repository.DatabaseRegistry;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.LocalBackupRoomDatabase;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.WeNoteRoomDatabase;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void grantStorageAndStartWithNoBackups() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Shared storage outlives a test; each test starts from an empty backup folder.
        FileUtils.deleteDirectory(new File(BackupUtils.getBackupDirectory()));
    }

    private static void addNote(String title) {
        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Text);
        note.getPlainNote().setTitle(title);
        note.getPlainNote().setBody(title + " body");
        // The insert runs off the main thread and is awaited, so the note is stored before the
        // next step runs.
        inBackground(() -> NoteRepository2.INSTANCE.insertNote(note, new ArrayList<>()));
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Note note : inBackground(() -> WeNoteRoomDatabase.getInstance().noteDao().getAll())) {
            titles.add(note.getPlainNote().getTitle());
        }
        // Sorting makes the comparison independent of the order the rows come back in.
        Collections.sort(titles);
        return titles;
    }

    private static List<Backup> backups() {
        return inBackground(() -> LocalBackupRoomDatabase.getInstance().backupDao().getAll());
    }

    private static void backUp(Backup.Type type) {
        // performBackup must report success; the call waits for it, so the new backup row exists
        // when the method returns.
        assertTrue(inBackground(() -> BackupUtils.performBackup(new BackupViewModel(), type)));
    }

    /** Waits for the repositories' single worker thread, then delivers LiveData. */
    private static void drain() throws InterruptedException {
        // The second round lets any executor work queued by main-thread callbacks from the first
        // round finish as well.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // On a single worker thread, the latch task runs only after every task queued before
            // it.
            DatabaseSync.getExecutor().execute(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void backUpNowThenRestoreBringsNotesBack() throws Exception {
        addNote("first");
        addNote("second");
        ActivityController<BackupFragmentActivity> controller =
                Robolectric.buildActivity(BackupFragmentActivity.class).setup();
        // The button starts the backup asynchronously; drain waits until it is stored.
        controller.get().findViewById(R.id.backup_now_button).performClick();
        drain();

        List<Backup> backups = backups();
        assertEquals(1, backups.size());
        // The backup records the two notes that existed when it was made.
        assertEquals(2, backups.get(0).getCount());
        assertTrue(backups.get(0).getSize() > 0);

        // The third note is added after the backup, so a full restore should remove it.
        addNote("third");
        BackupFragment fragment = (BackupFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.content);
        fragment.onRestoreBackup(backups.get(0));
        drain();
        // Restoring replaces the live notes with the backup's notes, so "third" is gone and only
        // the backed-up titles remain.
        assertEquals(Arrays.asList("first", "second"), titles());
    }

    @Test
    public void shareSendsTheZipThroughTheChooser() throws Exception {
        addNote("shared");
        backUp(Backup.Type.Manual);
        BackupFragmentActivity activity = Robolectric.buildActivity(BackupFragmentActivity.class).setup().get();
        drain();
        View list = activity.findViewById(R.id.recycler_view);
        // Laying out the recycler view binds its rows, so their child views can be found.
        ListsTestRig.layOut(list);
        assertEquals(AppUtils.formatShortDate(backups().get(0).getTimestamp()),
                ((TextView) list.findViewById(R.id.date_text_view)).getText().toString());

        list.findViewById(R.id.share_button).performClick();
        drain();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the zip travels as that intent's
        // EXTRA_STREAM.
        Uri zip = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        assertTrue(zip.getPath().endsWith(".zip"));
    }

    @Test
    public void exportedZipImportsAsNewBackup() throws Exception {
        addNote("exported");
        backUp(Backup.Type.Manual);
        Backup backup = backups().get(0);

        BackupViewModel model = new BackupViewModel();
        // The export result arrives in the model's LiveData, which is read with getValue only
        // after drain.
        BackupUtils.exportAsync(model, backup);
        drain();
        Pair<File, Backup> export = model.getExportResult().getValue();
        assertNotNull(export);
        assertTrue(export.first.length() > 0);

        BackupUtils.importBackupAsync(model, Uri.fromFile(export.first));
        drain();
        // Importing the exported zip adds a second backup row next to the original one.
        assertEquals(2, backups().size());
        // The imported backup holds the same number of notes as the one it was exported from.
        assertEquals(backup.getCount(), backups().get(0).getCount());
    }

    @Test
    public void browsedBackupNoteRestoresIntoLiveNotes() throws Exception {
        addNote("kept");
        backUp(Backup.Type.Manual);
        Backup backup = backups().get(0);
        // Every live note is deleted, so only the restore can bring "kept" back.
        inBackground(() -> {
            for (Note note : WeNoteRoomDatabase.getInstance().noteDao().getAll()) {
                WeNoteRoomDatabase.getInstance().noteDao().deleteNote(note.getPlainNote().getId());
            }
            return null;
        });

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackupViewFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_BACKUP", backup);
        // Opens the backup's browsing screen, the way a user reaches a backed-up note before
        // restoring it.
        Robolectric.buildActivity(BackupViewFragmentActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The registry opens the backup's own database file, so these notes come from the backup,
        // not the live database.
        List<Note> notes = inBackground(() -> DatabaseRegistry.INSTANCE
                .getDatabase(BackupUtils.getBackupDatabaseFile(backup)).noteDao().getAll());
        BackupUtils.restoreNotesAsync(new StatusViewModel(), notes);
        drain();
        assertEquals(Collections.singletonList("kept"), titles());
    }

    @Test
    public void deleteOneBackupThenAll() throws Exception {
        addNote("note");
        backUp(Backup.Type.Manual);
        backUp(Backup.Type.Manual);
        assertEquals(2, backups().size());

        BackupViewModel model = new BackupViewModel();
        model.saveBackup(backups().get(0));
        // Model calls are asynchronous, so drain must finish before the backups are counted.
        drain();
        assertEquals(1, backups().size());
        model.clearBackups();
        drain();
        // clearBackups leaves no backup rows at all.
        assertTrue(backups().isEmpty());
    }

    @Test
    public void autoBackupWorkerBacksUpOnlyWhenNeeded() {
        // Auto backup is switched on before the worker runs.
        WeNoteOptions.setAutoBackup(true);
        // The worker is built the way WorkManager builds it, so doWork can be called directly, off
        // the main thread.
        BackupWorker worker = Workers.create(RuntimeEnvironment.getApplication(), BackupWorker.class, Data.EMPTY);
        inBackground(worker::doWork);
        // With no notes in the database, the first run makes no backup.
        assertTrue("no notes, nothing to back up", backups().isEmpty());

        addNote("changed");
        inBackground(worker::doWork);
        assertEquals(1, backups().size());
        assertEquals(Backup.Type.Auto, backups().get(0).getType());
        // A third run without changes to the notes leaves the count at one.
        inBackground(worker::doWork);
        assertEquals("a backup of the same notes is not made again", 1, backups().size());
    }
}
