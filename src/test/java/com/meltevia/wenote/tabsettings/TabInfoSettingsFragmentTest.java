/*
 * Drives the tab settings page inside MainActivity with Robolectric and checks that its edits
 * reach the stored tabs. openTabSettings builds the activity, moves NoteTabsFragment to its last
 * tab and finds the settings fragment among that fragment's children. Helpers read the stored tabs
 * on the database thread and lay out the recycler view to reach row views by adapter position.
 * Each click on a real row button is followed by settle() before the stored tabs are read. The
 * tests cover adding, renaming, recolouring, drag reordering, and deleting tabs with and without
 * notes.
 */
package com.meltevia.wenote.tabsettings;

import static com.meltevia.wenote.ListsTestRig.find;
import static com.meltevia.wenote.ListsTestRig.insert;
import static com.meltevia.wenote.ListsTestRig.newNote;
import static com.meltevia.wenote.ListsTestRig.onDb;
import static com.meltevia.wenote.ListsTestRig.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.ListsTestRig;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.note.NoteTabsFragment;
import com.meltevia.wenote.recyclerview.ItemTouchHolder;
import com.meltevia.wenote.repository.TabInfoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabInfoSettingsFragmentTest {

    /**
     * Opens the app and switches to its last tab, the tab settings.
     */
    private static TabInfoSettingsFragment openTabSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending work is allowed to run after setup, and again after the tab switch, before the
        // child fragment manager is searched.
        settle();
        NoteTabsFragment noteTabs = (NoteTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        noteTabs.setCurrentTab(Integer.MAX_VALUE);
        settle();
        for (Fragment fragment : noteTabs.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TabInfoSettingsFragment) {
                return (TabInfoSettingsFragment) fragment;
            }
        }
        // Failing here, rather than returning null, points a broken test at navigation instead of
        // at a later NullPointerException.
        throw new AssertionError("no tab settings page");
    }

    private static List<TabInfo> storedTabs() {
        return onDb(TabInfoRepository.INSTANCE::getAllTabInfos);
    }

    /**
     * Returns the first stored tab with exactly this name, or null; the tests use null to show
     * that a rename or delete removed the old entry.
     */
    private static TabInfo storedTab(String name) {
        for (TabInfo tab : storedTabs()) {
            if (name.equals(tab.getName())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The names come in the order the repository returns them, which the reorder check relies on.
     */
    private static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        for (TabInfo tab : storedTabs()) {
            names.add(tab.getName());
        }
        return names;
    }

    private static View row(TabInfoSettingsFragment fragment, int position) {
        RecyclerView recyclerView = fragment.getRecyclerView();
        // The recycler view is laid out first because findViewHolderForAdapterPosition returns
        // null for rows that are not laid out, and the .itemView dereference would then throw.
        ListsTestRig.layOut(recyclerView);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int position(TabInfoSettingsFragment fragment, String name) {
        // The index in getTabs() is used directly as the adapter position, so the helpers assume
        // tab rows start at position zero.
        List<TabInfo> tabs = fragment.getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            if (name.equals(tabs.get(i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void addTab(TabInfoSettingsFragment fragment, String name) {
        // The row just past the last tab, at tabs.size(), is taken as the footer used for adding;
        // with two tabs it sits at position 2.
        View footer = row(fragment, fragment.getTabs().size());
        // The add button opens the footer's text field; the typed name is stored only when confirm
        // is pressed.
        footer.findViewById(R.id.add_image_button).performClick();
        ((EditText) footer.findViewById(R.id.edit_text)).setText(name);
        footer.findViewById(R.id.confirm_image_button).performClick();
        settle();
    }

    @Test
    public void addRenameRecolourAndReorderAreStored() {
        TabInfoSettingsFragment fragment = openTabSettings();

        addTab(fragment, "Work");
        addTab(fragment, "Home");
        assertNotNull(storedTab("Work"));
        assertNotNull(storedTab("Home"));

        View workRow = row(fragment, position(fragment, "Work"));
        ((EditText) workRow.findViewById(R.id.edit_text)).setText("Office");
        workRow.findViewById(R.id.confirm_image_button).performClick();
        settle();
        assertNotNull(storedTab("Office"));
        assertEquals(null, storedTab("Work"));

        // Colour index 5 of the palette is picked, so the stored tab must then report index 5.
        fragment.onColorSelected(position(fragment, "Office"), TabInfo.getColors()[5]);
        settle();
        assertEquals(5, storedTab("Office").getColorIndex());

        // A drag step swaps the two rows; dropping the row stores the new order.
        boolean officeFirst = storedNames().indexOf("Office") < storedNames().indexOf("Home");
        int from = position(fragment, "Office");
        int to = position(fragment, "Home");
        // getSectionForPosition returns the section adapter that owns this row; moveItem on it
        // reorders the rows in memory only.
        TabSettingsAdapter adapter = (TabSettingsAdapter) fragment.getAdapter().getSectionForPosition(from);
        assertTrue(adapter.moveItem(from, to));
        ((ItemTouchHolder) fragment.getRecyclerView().findViewHolderForAdapterPosition(to)).onItemClear();
        settle();
        List<String> names = storedNames();
        // The stored names are the failure message; the relative order of Office and Home must be
        // the opposite of officeFirst.
        assertEquals(names.toString(), !officeFirst, names.indexOf("Office") < names.indexOf("Home"));
    }

    @Test
    public void deleteRemovesAnEmptyTabAtOnceAndAsksFirstForATabWithNotes() {
        TabInfoSettingsFragment fragment = openTabSettings();
        addTab(fragment, "Empty");
        addTab(fragment, "Busy");
        Note note = newNote("labelled", "body");
        // Labelling the note "Busy" gives that tab a note, so its deletion takes the confirm path.
        note.getPlainNote().setLabel("Busy");
        long noteId = insert(note);
        settle();

        row(fragment, position(fragment, "Empty")).findViewById(R.id.delete_image_button).performClick();
        settle();
        // The tab with no notes is gone straight after the click, with no dialog.
        assertEquals(null, storedTab("Empty"));

        row(fragment, position(fragment, "Busy")).findViewById(R.id.delete_image_button).performClick();
        settle();
        // The tab is still stored because the click only opened a dialog; its positive button then
        // confirms the delete.
        assertNotNull(storedTab("Busy"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, storedTab("Busy"));
        // The labelled note outlives its tab, and the page still lists other tabs.
        assertNotNull(find(noteId));
        assertFalse(fragment.getTabs().isEmpty());
    }
}
