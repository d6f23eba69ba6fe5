/*
 * Tests the archive screen's two list actions and their undo snackbars against the real database,
 * using the ListsTestRig helpers. Each test inserts one archived note and opens the archive from
 * the drawer. It picks an action for the first selected row and checks both the stored note and
 * the fragment's empty state. It then taps the snackbar action and checks that the note and the
 * list are back.
 */
package com.meltevia.wenote.archive;

import static com.meltevia.wenote.ListsTestRig.find;
import static com.meltevia.wenote.ListsTestRig.insert;
import static com.meltevia.wenote.ListsTestRig.newNote;
import static com.meltevia.wenote.ListsTestRig.openScreen;
import static com.meltevia.wenote.ListsTestRig.selectFirstAndPick;
import static com.meltevia.wenote.ListsTestRig.tapSnackbarAction;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

    private static long insertArchived(String title) {
        // The body is built from the title: "alpha" gives "body of alpha".
        Note note = newNote(title, "body of " + title);
        note.getPlainNote().setArchived(true);
        // insert returns the row id, which find uses later to read the stored note again.
        return insert(note);
    }

    private static ArchiveFragment archiveFragment(MainActivity activity) {
        return (ArchiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void unarchiveWithUndoArchivesAgain() {
        long id = insertArchived("alpha");
        MainActivity activity = openScreen(R.id.nav_archive);
        ArchiveFragment fragment = archiveFragment(activity);
        assertFalse(fragment.hasNoNotes());

        // Once its only note is unarchived, the archive list is empty.
        selectFirstAndPick(activity, fragment.getRecyclerView(), R.id.action_unarchive);
        assertFalse(find(id).getPlainNote().isArchived());
        assertTrue(fragment.hasNoNotes());

        tapSnackbarAction(activity);
        assertTrue(find(id).getPlainNote().isArchived());
        assertFalse(fragment.hasNoNotes());
    }

    @Test
    public void trashFromArchiveWithUndoKeepsTheNoteArchived() {
        long id = insertArchived("beta");
        MainActivity activity = openScreen(R.id.nav_archive);
        ArchiveFragment fragment = archiveFragment(activity);

        // Delete here moves the note to the trash, not out of the database, so find still returns
        // it with its trashed flag set.
        selectFirstAndPick(activity, fragment.getRecyclerView(), R.id.action_delete);
        PlainNote trashed = find(id).getPlainNote();
        assertTrue(trashed.isTrashed());
        assertTrue(fragment.hasNoNotes());

        tapSnackbarAction(activity);
        PlainNote restored = find(id).getPlainNote();
        assertFalse(restored.isTrashed());
        // Undo clears only the trashed flag; the archived flag is still set, so the note shows up
        // in this archive list again.
        assertTrue(restored.isArchived());
        assertFalse(fragment.hasNoNotes());
    }
}
