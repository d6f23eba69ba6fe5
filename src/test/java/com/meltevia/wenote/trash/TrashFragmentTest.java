/*
 * Tests the trash screen through MainActivity: notes are inserted already trashed, and the trash
 * is opened from the navigation menu. Actions come from the selection menu, the snackbar and the
 * options menu, and confirm dialogs are answered with their positive button. find returns null
 * once a note has been deleted for good.
 */
package com.meltevia.wenote.trash;

import static com.meltevia.wenote.ListsTestRig.find;
import static com.meltevia.wenote.ListsTestRig.insert;
import static com.meltevia.wenote.ListsTestRig.newNote;
import static com.meltevia.wenote.ListsTestRig.openScreen;
import static com.meltevia.wenote.ListsTestRig.selectFirstAndPick;
import static com.meltevia.wenote.ListsTestRig.settle;
import static com.meltevia.wenote.ListsTestRig.tapSnackbarAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {

    /**
     * Stores a note that is already trashed at the given time and returns its id.
     */
    private static long insertTrashed(String title, long trashedTimestamp) {
        Note note = newNote(title, "body of " + title);
        note.getPlainNote().setTrashed(true);
        note.getPlainNote().setTrashedTimestamp(trashedTimestamp);
        return insert(note);
    }

    private static TrashFragment trashFragment(MainActivity activity) {
        return (TrashFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Presses the positive button of the most recent dialog, then settles so the deletion is
     * written before the asserts.
     */
    private static void confirmDialog() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void restoreWithUndoThenDeleteForever() {
        // One minute in the past, so the undo check can tell the original time apart from a time
        // taken when undo runs.
        long trashedAt = System.currentTimeMillis() - 60_000;
        long id = insertTrashed("alpha", trashedAt);
        MainActivity activity = openScreen(R.id.nav_trash);
        TrashFragment fragment = trashFragment(activity);
        assertFalse(fragment.isTrashEmpty());

        // With only one trashed note, restoring it clears its trashed flag and leaves the trash
        // empty.
        selectFirstAndPick(activity, fragment.getRecyclerView(), R.id.action_restore);
        assertFalse(find(id).getPlainNote().isTrashed());
        assertTrue(fragment.isTrashEmpty());

        // Undo puts the note back into the trash with the time it was first trashed.
        tapSnackbarAction(activity);
        assertTrue(find(id).getPlainNote().isTrashed());
        assertEquals(trashedAt, find(id).getPlainNote().getTrashedTimestamp());
        assertFalse(fragment.isTrashEmpty());

        // Delete forever asks first; only after confirmDialog is the note gone from the database.
        selectFirstAndPick(activity, fragment.getRecyclerView(), R.id.action_delete_forever);
        confirmDialog();
        assertNull(find(id));
        assertTrue(fragment.isTrashEmpty());
    }

    @Test
    public void emptyTrashFromTheMainMenuDeletesEveryTrashedNote() {
        long first = insertTrashed("one", System.currentTimeMillis());
        long second = insertTrashed("two", System.currentTimeMillis());
        // An untrashed note must survive emptying the trash.
        long kept = insert(newNote("kept", "not in trash"));
        MainActivity activity = openScreen(R.id.nav_trash);

        // The empty-trash item is sent by id straight to the activity's menu handler, which opens
        // the confirm dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_empty_trash));
        settle();
        confirmDialog();

        assertNull(find(first));
        assertNull(find(second));
        assertTrue(find(kept) != null);
        assertTrue(trashFragment(activity).isTrashEmpty());
    }
}
