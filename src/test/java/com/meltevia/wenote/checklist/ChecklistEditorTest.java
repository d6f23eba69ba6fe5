/*
 * Robolectric tests of the checklist editor that reuse NoteEditorTest's helpers: open a note in
 * NewGenericFragmentActivity, edit it, idle, then pause to save and reload it from the database.
 * row forces a measure and layout at 1080x1920 before each lookup so the RecyclerView has bound
 * holders for the positions the tests touch. The tests cover saving and reopening checked items,
 * hiding checkboxes to turn the note into text, and reordering rows through the list's drag
 * callback.
 */
package com.meltevia.wenote.checklist;

import static com.meltevia.wenote.note.NoteEditorTest.idle;
import static com.meltevia.wenote.note.NoteEditorTest.newNote;
import static com.meltevia.wenote.note.NoteEditorTest.open;
import static com.meltevia.wenote.note.NoteEditorTest.pauseAndLoad;
import static com.meltevia.wenote.note.NoteEditorTest.typeTitle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The checklist editor, driven through NewGenericFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistEditorTest {

    private static RecyclerView.ViewHolder row(NewGenericFragmentActivity activity, int position) {
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);
        // Exact 1080 by 1920 specs give room for every row the tests use. Laying out again on each
        // call picks up rows added since the previous lookup.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        // Returns null if that position was not laid out.
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void checklistWithOneCheckedItemIsSavedAndReopens() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Checklist));
        NewGenericFragmentActivity activity = controller.get();
        typeTitle(activity, "Trip");

        // A new checklist starts with one empty item, followed by the "add item" row.
        ((EditText) row(activity, 0).itemView.findViewById(R.id.text_edit_text)).setText("Passport");
        // Clicking the "add item" row at position 1 inserts a new empty item there and pushes the
        // add row to position 2. After idle, row 1 is the new item.
        row(activity, 1).itemView.performClick();
        idle();
        ((EditText) row(activity, 1).itemView.findViewById(R.id.text_edit_text)).setText("Tickets");
        ((CheckBox) row(activity, 0).itemView.findViewById(R.id.checkbox)).setChecked(true);
        // Lets the adapter handle the check change before the note is saved.
        idle();

        Note saved = pauseAndLoad(controller);
        assertEquals("Trip", saved.getPlainNote().getTitle());
        List<Checklist> items = saved.getPlainNote().getChecklists();
        // Only the two real items are stored; the "add item" row is not part of the saved list.
        assertEquals(2, items.size());
        assertEquals("Passport", items.get(0).getText());
        assertTrue(items.get(0).isChecked());
        assertEquals("Tickets", items.get(1).getText());
        assertFalse(items.get(1).isChecked());
        // With one of the two items unchecked, the note-level checked flag stays false.
        assertFalse(saved.getPlainNote().isChecked());

        NewGenericFragmentActivity reopened = open(saved).get();
        // The editor fragment sits in R.id.content, and getChecklists returns the items it loaded
        // from the saved note.
        NewChecklistFragment fragment = (NewChecklistFragment) reopened.getSupportFragmentManager()
                .findFragmentById(R.id.content);
        List<Checklist> reopenedItems = fragment.getChecklists();
        assertEquals(2, reopenedItems.size());
        assertEquals("Passport", reopenedItems.get(0).getText());
        assertTrue(reopenedItems.get(0).isChecked());
        assertEquals("Tickets", reopenedItems.get(1).getText());
    }

    @Test
    public void hidingCheckboxesAsksAndDropsCheckedItems() throws Exception {
        ActivityController<NewGenericFragmentActivity> controller = open(newNote(PlainNote.Type.Checklist));
        NewGenericFragmentActivity activity = controller.get();
        ((EditText) row(activity, 0).itemView.findViewById(R.id.text_edit_text)).setText("Done");
        row(activity, 1).itemView.performClick();
        idle();
        ((EditText) row(activity, 1).itemView.findViewById(R.id.text_edit_text)).setText("Todo");
        ((CheckBox) row(activity, 0).itemView.findViewById(R.id.checkbox)).setChecked(true);
        idle();

        // With a checked item present, the checkboxes action first asks for confirmation in an
        // AlertDialog.
        shadowOf(activity).clickMenuItem(R.id.action_checkboxes);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Note saved = pauseAndLoad(controller);
        assertEquals(PlainNote.Type.Text, saved.getPlainNote().getType());
        assertEquals("Todo", saved.getPlainNote().getPlainBody());
    }

    @Test
    public void draggedItemKeepsItsNewPlace() throws Exception {
        Note note = newNote(PlainNote.Type.Checklist);
        // The body is stored as a JSON array of items, here three unchecked items with ids 0 to 2.
        note.getPlainNote().setBody("[{\"id\":0,\"text\":\"One\",\"checked\":false},"
                + "{\"id\":1,\"text\":\"Two\",\"checked\":false},"
                + "{\"id\":2,\"text\":\"Three\",\"checked\":false}]");
        ActivityController<NewGenericFragmentActivity> controller = open(note);
        NewGenericFragmentActivity activity = controller.get();
        RecyclerView recyclerView = activity.findViewById(R.id.recycler_view);

        // The drag helper moves "Three" above "One", as dragging the row by its handle does.
        ItemTouchHelper helper = null;
        // ItemTouchHelper attaches itself to the list as an item decoration, so it is found among
        // the decorations; if there were several, the last one would win.
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
            if (recyclerView.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) recyclerView.getItemDecorationAt(i);
            }
        }
        // mCallback is private to ItemTouchHelper. Reading it by reflection lets the test call
        // onMove directly instead of simulating touch gestures, which depends on the library
        // keeping that field name.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        // Two adjacent moves: [One, Two, Three] becomes [One, Three, Two], then [Three, One, Two].
        // row lays the list out again before each lookup, and true means the adapter accepted the
        // move.
        assertTrue(callback.onMove(recyclerView, row(activity, 2), row(activity, 1)));
        assertTrue(callback.onMove(recyclerView, row(activity, 1), row(activity, 0)));
        idle();

        List<Checklist> items = pauseAndLoad(controller).getPlainNote().getChecklists();
        assertEquals("Three", items.get(0).getText());
        assertEquals("One", items.get(1).getText());
        assertEquals("Two", items.get(2).getText());
    }
}
