/*
 * Runs the repositories against a real Room database under Robolectric and asserts what reads
 * return after each write. Most synchronous repository calls are wrapped in onExecutor, which runs
 * them on DatabaseSync's executor and blocks the test until they finish. The Async calls are made
 * directly, and later onExecutor reads check their effects. LiveData is read through awaitValue,
 * which first drains the executor and then pumps the main looper until a value arrives. The tests
 * share no state apart from the NO_ORDERS constant, and each one builds its notes with newNote.
 */
package com.meltevia.wenote.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.Trash;
import com.meltevia.wenote.trash.TrashedNoteKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The data layer on Robolectric's SQLite, through NoteRepository2 and the other repositories.
 * Database work runs on DatabaseSync's executor (Room refuses the main thread); Room's LiveData
 * arrives through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRepositoryTest {
    /**
     * Passed as the tab-order argument wherever a test needs no order entries.
     */
    private static final List<TabOrderEntry> NO_ORDERS = Collections.emptyList();

    @Test
    public void noteLifecycleThroughTabArchiveTrashRestoreAndDelete() throws Exception {
        // One note carrying a photo attachment and a recording of length 5000, so the delete at
        // the end can show that both child tables are emptied.
        Note note = newNote("Work", "Call Bob");
        note.getAttachments().add(new Attachment("/tmp/a.jpg", "a.jpg", 640, 480, 1000L, Attachment.Type.Photo, "image/jpeg"));
        Recording recording = new Recording();
        recording.setPath("/tmp/r.3gp");
        recording.setName("r.3gp");
        recording.setLength(5000L);
        note.getRecordings().add(recording);

        long id = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(note, NO_ORDERS));
        Note saved = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id));
        assertEquals("Call Bob", saved.getPlainNote().getTitle());
        assertEquals("a.jpg", saved.getAttachments().get(0).getName());
        assertEquals(Attachment.Type.Photo, saved.getAttachments().get(0).getType());
        // The attachment comes back linked to the id that insertNote returned.
        assertEquals(id, saved.getAttachments().get(0).getPlainNoteId());
        assertEquals(5000L, saved.getRecordings().get(0).getLength());

        // Listed in its tab (the label) and in the live notes list.
        assertEquals(1, onExecutor(() -> NoteRepository2.INSTANCE.getNotesByLabel("Work")).size());
        // The observed list holds just the one note inserted above.
        assertEquals(1, awaitValue(NoteRepository2.INSTANCE.observeArchivedNotes()).size());

        // After updateNotesTabAsync the note reports isArchived, drops out of getArchivedNotes,
        // and is the single note that getUnfiledNotes returns.
        NoteRepository2.INSTANCE.updateNotesTabAsync(Arrays.asList(id), 10L);
        assertEquals(0, onExecutor(() -> NoteRepository2.INSTANCE.getArchivedNotes()).size());
        assertTrue(onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id)).getPlainNote().isArchived());
        assertEquals(1, onExecutor(() -> NoteRepository2.INSTANCE.getUnfiledNotes()).size());

        // Trashing clears the archived flag and stores the passed 20 as the trashed timestamp;
        // observeLockedNotes then yields the note.
        NoteRepository2.INSTANCE.setNotesTabIdAsync(Arrays.asList(id), 20L, 20L);
        PlainNote trashed = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id)).getPlainNote();
        assertTrue(trashed.isTrashed());
        assertFalse(trashed.isArchived());
        assertEquals(20L, trashed.getTrashedTimestamp());
        assertEquals(1, awaitValue(NoteRepository2.INSTANCE.observeLockedNotes()).size());

        // setNotesTabAsync brings the note back, so getArchivedNotes lists it again and
        // getLockedNotes no longer does.
        NoteRepository2.INSTANCE.setNotesTabAsync(Arrays.asList(id), 30L);
        assertEquals(1, onExecutor(() -> NoteRepository2.INSTANCE.getArchivedNotes()).size());
        assertEquals(0, onExecutor(() -> NoteRepository2.INSTANCE.getLockedNotes()).size());

        // Deleting uses the Note loaded earlier. The note row, its attachment and its recording
        // all go, while a Trash row is left behind.
        NoteRepository2.INSTANCE.deleteNotesAsync(Arrays.asList(saved));
        assertNull(onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id)));
        WeNoteRoomDatabase db = WeNoteRoomDatabase.getInstance();
        assertEquals(0, onExecutor(() -> db.attachmentDao().getAllAttachments()).size());
        assertEquals(0, onExecutor(() -> db.recordingDao().getAllRecordings()).size());
        // A tombstone stays for sync.
        List<Trash> trashes = onExecutor(() -> db.noteDao().getAllTrash());
        // The tombstone is matched by uuid rather than id, because the note row itself no longer
        // exists.
        assertEquals(note.getPlainNote().getUuid(), trashes.get(0).getUuid());
    }

    @Test
    public void resavingANoteReplacesItsAttachments() throws Exception {
        // Starts with two attachments; the edit below drops the first one.
        Note note = newNote(null, "Photos");
        note.getAttachments().add(new Attachment("/tmp/1.jpg", "1.jpg", 1, 1, 1L, Attachment.Type.Image, "image/jpeg"));
        note.getAttachments().add(new Attachment("/tmp/2.jpg", "2.jpg", 1, 1, 1L, Attachment.Type.Image, "image/jpeg"));
        long id = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(note, NO_ORDERS));

        Note edited = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id));
        edited.getAttachments().remove(0);
        // The loaded note already carries its id, so insertNote updates that row instead of adding
        // a note, and the stored attachments become the note's current list: only 2.jpg.
        onExecutor(() -> NoteRepository2.INSTANCE.insertNote(edited, NO_ORDERS));

        Note reloaded = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id));
        assertEquals(1, reloaded.getAttachments().size());
        assertEquals("2.jpg", reloaded.getAttachments().get(0).getName());
    }

    @Test
    public void colourLabelPinAndOrderLandInTheirOwnColumns() throws Exception {
        long id = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(newNote(null, "Paint"), NO_ORDERS));

        // Colour index 3 and custom colour 0xFF112233 are set first. The later assertions show
        // that the label, pin and order calls leave these values intact and that the note stays
        // unarchived.
        NoteRepository2.INSTANCE.updateNotesOrderAsync(Arrays.asList(id), 3, 0xFF112233, NO_ORDERS, 1L);
        NoteRepository2.INSTANCE.setNotesLabelAsync(Arrays.asList(id), "Home", 2L);
        NoteRepository2.INSTANCE.setNotesPinnedAsync(Arrays.asList(id), true, 3L);
        // TabOrderEntry.create(id, 7) sets this note's order to 7.
        NoteRepository2.INSTANCE.updateNoteOrdersAsync(Arrays.asList(TabOrderEntry.create(id, 7)));

        PlainNote plainNote = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id)).getPlainNote();
        assertEquals(3, plainNote.getColorIndex());
        assertEquals(0xFF112233, plainNote.getCustomColor());
        assertEquals("Home", plainNote.getLabel());
        assertTrue(plainNote.isPinned());
        assertFalse(plainNote.isArchived());
        assertEquals(7, plainNote.getOrder());
    }

    @Test
    public void undoingARestoreTrashesEachNoteAgainWithItsOwnTime() throws Exception {
        long id = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(newNote(null, "Old"), NO_ORDERS));
        // The note is trashed at 111, restored at 222, and the restore is then undone at 333. The
        // key carries 111, and the note ends trashed with 111 rather than 333.
        NoteRepository2.INSTANCE.setNotesTabIdAsync(Arrays.asList(id), 111L, 111L);
        NoteRepository2.INSTANCE.setNotesTabAsync(Arrays.asList(id), 222L);

        NoteRepository2.INSTANCE.deleteTrashItemsAsync(Arrays.asList(TrashedNoteKey.create(id, 111L)), 333L);

        PlainNote plainNote = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(id)).getPlainNote();
        assertTrue(plainNote.isTrashed());
        assertEquals(111L, plainNote.getTrashedTimestamp());
    }

    @Test
    public void clearingTheLockDeletesOnlyLockedNotes() throws Exception {
        // Two notes are made and only the first is locked, so deleteAllData can be seen to spare
        // the other.
        long lockedId = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(newNote(null, "Secret"), NO_ORDERS));
        long openId = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(newNote(null, "Open"), NO_ORDERS));
        // Locking writes the NoteStatus body into the note, so the stored body becomes "cipher".
        NoteRepository2.INSTANCE.setNotesFlagsAsync(Arrays.asList(lockedId), true,
                Arrays.asList(NoteStatus.create(lockedId, "cipher", "")), 5L);
        PlainNote locked = onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(lockedId)).getPlainNote();
        assertTrue(locked.isLocked());
        assertEquals("cipher", locked.getBody());
        // At this point observeTrashCount reports 1, with one locked note and no trashed note in
        // the database.
        assertEquals(Integer.valueOf(1), awaitValue(NoteRepository2.INSTANCE.observeTrashCount()));

        PasswordRepository.INSTANCE.deleteAllData();

        assertNull(onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(lockedId)));
        assertNotNull(onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(openId)));
    }

    @Test
    public void tabsAreStoredRenamedAndReadBack() throws Exception {
        // Home is a custom tab given order 1; All is inserted after it yet read back first.
        TabInfo home = TabInfo.newInstance(TabInfo.Type.Custom, "Home", 2, 0, -1);
        TabInfo all = TabInfo.newInstance(TabInfo.Type.All, null, 0, 0, -1);
        home.setOrder(1);
        onExecutor(() -> {
            TabInfoRepository.INSTANCE.insertTabInfos(Arrays.asList(home, all));
            return null;
        });
        long noteId = onExecutor(() -> NoteRepository2.INSTANCE.insertNote(newNote("Home", "Milk"), NO_ORDERS));

        // The tabs come back with All before Home, and Home keeps the uuid it was created with.
        List<TabInfo> tabs = awaitValue(TabInfoRepository.INSTANCE.observeTabInfos());
        assertEquals(TabInfo.Type.All, tabs.get(0).getType());
        assertEquals("Home", tabs.get(1).getName());
        assertEquals(home.getUuid(), tabs.get(1).getUuid());
        assertTrue(onExecutor(() -> TabInfoRepository.INSTANCE.existsByName("Home")));

        TabInfo stored = tabs.get(1);
        onExecutor(() -> {
            // Renaming Home to House also relabels the notes that carried the old label, as the
            // inserted note shows.
            TabInfoRepository.INSTANCE.renameTab(stored.getId(), "House", "Home", 9L);
            return null;
        });
        assertEquals("House", onExecutor(() -> NoteRepository2.INSTANCE.getNoteById(noteId)).getPlainNote().getLabel());

        onExecutor(() -> {
            // Adding the stored tab again leaves one tab in getAllTabInfos and writes a tab trash
            // row carrying the stored tab's uuid.
            TabInfoRepository.INSTANCE.addTabInfo(stored);
            return null;
        });
        assertEquals(1, onExecutor(() -> TabInfoRepository.INSTANCE.getAllTabInfos()).size());
        assertEquals(stored.getUuid(), onExecutor(() -> WeNoteRoomDatabase.getInstance().tabInfoDao().getTabInfoTrashes()).get(0).getUuid());
    }

    @Test
    public void passwordIsStoredUnderIdOneAndReadBack() throws Exception {
        // savePassword is called straight from the test; awaitValue drains the executor before it
        // starts observing.
        PasswordRepository.INSTANCE.savePassword(new Password(Password.Type.Pattern, "encrypted"));

        Password password = awaitValue(PasswordRepository.INSTANCE.getPassword());
        // The Password was built without an id and comes back with id 1.
        assertEquals(1L, password.getId());
        assertEquals(Password.Type.Pattern, password.getType());
        assertEquals("encrypted", password.getValue());
    }

    /**
     * Builds an unsaved text note. The label may be null, as several tests pass, and the body is
     * set to an empty string.
     */
    private static Note newNote(String label, String title) {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setLabel(label);
        plainNote.setTitle(title);
        plainNote.setBody("");
        return note;
    }

    /**
     * Runs work after everything already queued on DatabaseSync's executor, and returns its result.
     */
    private static <T> T onExecutor(Callable<T> work) throws Exception {
        // get blocks the test thread until the task has run, and rethrows any failure from work
        // wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        DatabaseSync.getExecutor().execute(task);
        return task.get();
    }

    /**
     * Returns the latest value that a LiveData delivers, and fails the test if none arrives within
     * about five seconds.
     */
    private static <T> T awaitValue(LiveData<T> liveData) throws Exception {
        // Draining the executor first lets queued writes land before observation starts.
        onExecutor(() -> null);
        final List<T> values = new ArrayList<>();
        Observer<T> observer = values::add;
        liveData.observeForever(observer);
        try {
            // Up to 500 rounds of idling the main looper, where the values arrive, with a 10 ms
            // sleep between them: about 5 seconds at most.
            for (int i = 0; i < 500 && values.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Removed in a finally block so the observer never outlives the call, even when idling
            // throws.
            liveData.removeObserver(observer);
        }
        assertFalse("no value arrived", values.isEmpty());
        // The last value wins, so an earlier stale emission is passed over.
        return values.get(values.size() - 1);
    }
}
