/*
 * Runs Google Drive sync end to end against a local Drive server that is started fresh for each
 * test. The server's URL is written into the app's preferences, so sync traffic goes to it.
 * Helpers add notes off the main thread, follow the sign-in intent, run sync in the background and
 * read the backup zip back from the server. One test syncs, wipes the local notes, syncs again to
 * get the note back, then signs out and checks that sync asks for sign-in. The other runs the sync
 * worker directly, and after sign-out expects it to fail and switch auto sync off.
 */
package com.meltevia.wenote.sync;

import static com.meltevia.wenote.Workers.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.services.drive.LocalDriveServer;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.Workers;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.network.Utils;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.WeNoteRoomDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    private LocalDriveServer server;

    @Before
    public void startDrive() throws Exception {
        // A new server per test keeps one test's backup from leaking into the next; stopDrive
        // shuts it down afterwards.
        server = LocalDriveServer.start(0);
        // commit writes synchronously, so the URL is in place before any test starts a sync.
        WeNoteApplication.instance().getPreferences().edit()
                .putString(Utils.DRIVE_SERVICE_URL, server.getUrl()).commit();
    }

    @After
    public void stopDrive() {
        server.stop();
    }

    private static void addNote(String title) {
        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Text);
        note.getPlainNote().setTitle(title);
        // The repository insert runs through inBackground, off the main thread, with an empty
        // attachment list.
        inBackground(() -> NoteRepository2.INSTANCE.insertNote(note, new ArrayList<>()));
    }

    /** Follows the sign-in intent to the sign-in screen, which returns at once. */
    private static void signIn() {
        Intent intent = DriveSync.getGoogleSignInClient().getSignInIntent();
        // Checking the target class before building the activity makes a changed sign-in intent
        // fail here rather than later during sync.
        assertEquals(SignInActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(SignInActivity.class, intent).setup();
    }

    /** Syncs as "sync now" does, off the main thread. */
    private static boolean sync(AtomicBoolean signInRequired) {
        // signInRequired is passed in so the caller can read afterwards whether sync stopped for
        // lack of an account; the boolean result is what the tests treat as success.
        return inBackground(() -> DriveSync.silentSignInThenSync(new SyncViewModel(), signInRequired, false, true));
    }

    private byte[] driveZip() {
        // Returns the bytes stored in appDataFolder under the backup base name plus ".zip"; null
        // means nothing was uploaded.
        return server.getContent("appDataFolder", AppUtils.getBackupBaseName() + ".zip");
    }

    @Test
    public void signInSyncThenAnotherDeviceGetsTheNotesAndLogOutStops() {
        addNote("synced");
        signIn();
        // The first sync uploads: afterwards a zip exists and the sync-required flag is cleared.
        assertTrue(sync(new AtomicBoolean()));
        assertNotNull(driveZip());
        assertFalse(WeNoteOptions.isSyncRequired());

        // A device with no notes syncs and receives the note from the Drive backup.
        inBackground(() -> {
            // Deleting every local note by id leaves an empty database while the Drive backup
            // still holds the one note, as on a second device.
            for (Note note : WeNoteRoomDatabase.getInstance().noteDao().getAll()) {
                WeNoteRoomDatabase.getInstance().noteDao().deleteNote(note.getPlainNote().getId());
            }
            return null;
        });
        assertTrue(sync(new AtomicBoolean()));
        // Exactly one note afterwards shows the second sync pulled the backup down rather than
        // uploading the empty state.
        assertEquals(1, inBackground(() -> WeNoteRoomDatabase.getInstance().noteDao().getAll()).size());

        // With no account left, sync returns false and sets signInRequired.
        DriveSync.getGoogleSignInClient().signOut();
        assertNull(GoogleSignIn.getLastSignedInAccount(WeNoteApplication.getInstance()));
        AtomicBoolean signInRequired = new AtomicBoolean();
        assertFalse(sync(signInRequired));
        assertTrue(signInRequired.get());
    }

    @Test
    public void autoSyncWorkerSyncsAndTurnsAutoSyncOffWhenSignedOut() {
        addNote("auto");
        signIn();
        // Auto sync is switched on first so the later sign-out can be seen turning it off.
        WeNoteOptions.setAutoSyncToGoogleDrive(true);
        // With sync notifications blocked the worker syncs itself instead of starting the service.
        NotificationManager notificationManager = (NotificationManager) WeNoteApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is registered under the id that ensureNotificationChannel returns, with
        // IMPORTANCE_NONE, which is what blocks its notifications.
        notificationManager.createNotificationChannel(new NotificationChannel(
                DriveSync.ensureNotificationChannel(), "sync", NotificationManager.IMPORTANCE_NONE));
        // The worker is built with empty input data so doSyncWork can be called directly on a
        // background thread.
        SyncWorker worker = Workers.create(WeNoteApplication.getInstance(), SyncWorker.class, Data.EMPTY);
        assertEquals(ListenableWorker.Result.success(), inBackground(worker::doSyncWork));
        assertNotNull(driveZip());

        DriveSync.getGoogleSignInClient().signOut();
        // The same worker after sign-out reports failure and clears the auto-sync option.
        assertEquals(ListenableWorker.Result.failure(), inBackground(worker::doSyncWork));
        assertFalse(WeNoteOptions.isAutoSyncToGoogleDrive());
    }
}
