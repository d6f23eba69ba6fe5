/*
 * Drives the notes screen of a launched main activity under Robolectric, one scenario per test,
 * from tabs and cards to the action mode, the sort, layout and switch-tab dialogs, and drag to
 * reorder. startApp builds the activity fresh before every test, and the helpers reach the tab
 * fragment, its view pager, the current dashboard page and that page's RecyclerView from it. Notes
 * are added through the activity's view model, and the cards are read back in adapter order. Saves
 * and reads finish on other threads, so waitUntil polls by running the main looper and sleeping,
 * while waitUntilStored checks the database itself through a fresh LiveData rather than the
 * screen.
 */
package com.meltevia.wenote.note;

import android.content.Intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The notes screen driven from the running launcher activity: tabs, cards, the action mode, the
 * sort, layout and switch-tab dialogs and drag to reorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class NotesScreenTest {

    /**
     * Rebuilt before each test by startApp; every helper looks up fragments and views through it.
     */
    private MainActivity activity;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start, resume and visible in one call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // dashboard() returns null until the pager adapter has pages, so polling covers the time
        // before the first page and its list exist.
        waitUntil(() -> dashboard() != null && dashboard().getRecyclerView() != null);
    }

    @Test
    public void noteAddedInTheEditorShowsInItsTab() {
        // This starts the editor activity for a result instead of saving anything itself.
        activity.addNote(PlainNote.Type.Text);
        idle();
        // peek leaves the started intent queued, so the same intent can be built into the editor
        // below.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(NewGenericFragmentActivity.class.getName(), started.intent.getComponent().getClassName());

        // The editor is built from the very intent the notes screen sent, so it sees the same
        // extras.
        Activity editor = Robolectric.buildActivity(NewGenericFragmentActivity.class, started.intent).setup().get();
        idle();
        ((EditText) editor.findViewById(R.id.body_edit_text)).setText("Milk");
        ((EditText) editor.findViewById(R.id.title_edit_text)).setText("Shopping");
        // No save button is pressed; finishing with a title and body is expected to set RESULT_OK,
        // as the next assertion checks.
        editor.finish();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric does not pass results between activities built on their own, so the editor's
        // result intent is handed back to the notes screen by hand.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        waitUntil(() -> titles().contains("Shopping"));
    }

    @Test
    public void pinMovesTheNoteToThePinnedSection() {
        addNotes("First", "Second");
        View card = cardWithTitle("Second");
        // A long click starts the action mode with this card selected, which clickActionModeItem
        // needs.
        card.performLongClick();
        idle();
        clickActionModeItem(R.id.action_pin);

        waitUntil(() -> section(NoteSection.Type.Pinned).getNotes().size() == 1);
        assertEquals("Second", section(NoteSection.Type.Pinned).getNotes().get(0).getPlainNote().getTitle());
        assertTrue(section(NoteSection.Type.Pinned).hasHeader());
        // The pinned card comes before the other one.
        assertEquals("Second", titles().get(0));
        // The screen alone is not enough; this also checks that the pinned flag reached the
        // database.
        waitUntilStored("Second", note -> note.getPlainNote().isPinned());
    }

    @Test
    public void colourAndLabelFromTheActionModeTakeEffect() {
        addNotes("Paint");
        int[] colors = PlainNote.getColors();
        cardWithTitle("Paint").performLongClick();
        idle();
        clickActionModeItem(R.id.action_color);
        // The colour picker lives in the tab fragment's child fragment manager, not the
        // activity's.
        DialogFragment picker = (DialogFragment) tabsFragment().getChildFragmentManager().findFragmentByTag("COLOR_PICKER_DIALOG_FRAGMENT");
        assertNotNull(picker);
        // The picker hands the chosen colour to its target.
        ((ColorPickerListener) picker.getTargetFragment()).onColorSelected(0, colors[3]);
        // The dialog is dismissed by hand because the listener call above skips the dialog's own
        // buttons.
        picker.dismiss();
        waitUntilStored("Paint", note -> note.getPlainNote().getColorIndex() == 3);
        // cardColor digs the fill colour out of the card's background, so this checks that the
        // view was rebound with the new colour.
        waitUntil(() -> cardColor(cardWithTitle("Paint")) == colors[3]);

        String label = firstCustomTab().getName();
        cardWithTitle("Paint").performLongClick();
        idle();
        clickActionModeItem(R.id.action_label);
        // Row 1 of the label dialog is expected to hold the first custom tab's name, which both
        // waits below check.
        chooseInDialog(tabsFragment().getChildFragmentManager(), "LABEL_DIALOG_FRAGMENT", 1);
        waitUntilStored("Paint", note -> label.equals(note.getPlainNote().getLabel()));
        waitUntil(() -> label.contentEquals(((TextView) cardWithTitle("Paint").findViewById(R.id.label_text_view)).getText()));
    }

    @Test
    public void shareAndMakeACopyFromTheActionMode() {
        addNotes("Recipe");
        cardWithTitle("Recipe").performLongClick();
        idle();
        clickActionModeItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("share chooser", chooser);
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // addNotes gives every note the body "title body", here "Recipe body".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Recipe body"));

        // Sharing keeps the selection, so the same note is copied next.
        clickActionModeItem(R.id.action_make_a_copy);
        // A copy keeps the title, so both stored notes must carry it; that two notes are stored
        // shows a copy was made.
        waitUntilStored(notes -> notes.size() == 2 && "Recipe".equals(notes.get(0).getPlainNote().getTitle())
                && "Recipe".equals(notes.get(1).getPlainNote().getTitle()));
    }

    @Test
    public void sortOrderTakesEffect() {
        addNotes("Banana", "Apple", "Cherry");
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        idle();
        // The row of Alphabet is looked up rather than fixed, so the test does not depend on where
        // the option sits in the list.
        SortInfo[] options = com.meltevia.wenote.ui.ThemeHelper.getSortOptions(com.meltevia.wenote.FragmentType.Notes);
        int alphabet = java.util.Arrays.asList(options).indexOf(SortInfo.Alphabet);
        chooseInDialog("SORT_INFO_DIALOG_FRAGMENT", alphabet);

        // The sort choice is read straight from the shared options, without waiting.
        assertEquals(SortInfo.Alphabet, WeNoteOptions.INSTANCE.getNotesSortInfo());
        waitUntil(() -> titles().equals(java.util.Arrays.asList("Apple", "Banana", "Cherry")));
    }

    @Test
    public void eachOfTheFiveLayoutsTakesEffect() {
        addNotes("Card");
        // Holds one layout manager class per Layout value, in the order of Layout.values(), which
        // must match the dialog's rows.
        Class<?>[] managers = {LinearLayoutManager.class, LinearLayoutManager.class, GridLayoutManager.class,
                GridLayoutManager.class, StaggeredGridLayoutManager.class};
        Layout[] layouts = Layout.values();
        for (int i = 0; i < layouts.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_layout);
            idle();
            chooseInDialog("LAYOUT_DIALOG_FRAGMENT", i);
            idle();
            assertEquals(layouts[i], WeNoteOptions.INSTANCE.getLayout(LayoutType.All));
            // assertSame on the class demands that exact class; a subclass would fail.
            assertSame(managers[i], dashboard().getRecyclerView().getLayoutManager().getClass());
            View card = cardWithTitle("Card");
            View body = card.findViewById(R.id.body_text_view);
            // For the two grid layouts the card's height is set to its measured width. With a card
            // 300 px wide, the layout params height must be 300.
            if (layouts[i] == Layout.Grid || layouts[i] == Layout.CompactGrid) {
                // Grid cards are square.
                assertEquals(card.getWidth(), card.getLayoutParams().height);
            }
            if (layouts[i] == Layout.CompactList) {
                // One line: the title, no body.
                assertEquals(View.GONE, body.getVisibility());
            }
        }
    }

    @Test
    public void switchTabDialogSelectsTheTab() {
        activity.findViewById(R.id.switch_tab_image_button).performClick();
        idle();
        // Row 1 must both move the pager and be stored as the selected tab index.
        chooseInDialog("SWITCH_TAB_DIALOG_FRAGMENT", 1);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, WeNoteOptions.getSelectedNoteTabIndex());
    }

    @Test
    public void dragReordersTheNotes() {
        addNotes("One", "Two", "Three");
        // The order the cards show before the drag is the reference, whatever the stored order
        // was.
        List<String> before = titles();
        RecyclerView recyclerView = dashboard().getRecyclerView();
        RecyclerView.ViewHolder from = recyclerView.findContainingViewHolder(cardWithTitle(before.get(0)));
        RecyclerView.ViewHolder to = recyclerView.findContainingViewHolder(cardWithTitle(before.get(1)));
        // touchCallback pulls the ItemTouchHelper's callback, so the drag is driven through its
        // methods, not through touch events.
        ItemTouchHelper.Callback callback = touchCallback(recyclerView);

        // Select, move, then clearView replays the order of calls a real drag makes; clearView
        // ends the drag.
        callback.onSelectedChanged(from, ItemTouchHelper.ACTION_STATE_DRAG);
        assertTrue(callback.onMove(recyclerView, from, to));
        callback.clearView(recyclerView, from);

        // Only the first two cards trade places: for One, Two, Three shown in that order, the
        // result is Two, One, Three.
        List<String> after = java.util.Arrays.asList(before.get(1), before.get(0), before.get(2));
        waitUntil(() -> titles().equals(after));
        // A manual reorder is expected to switch the saved sort back to None, so a sort does not
        // undo it.
        assertEquals(SortInfo.None, WeNoteOptions.INSTANCE.getNotesSortInfo());
        // The stored order values must follow: the note dragged up must have a smaller order than
        // the one it passed.
        waitUntilStored(notes -> order(notes, before.get(1)) < order(notes, before.get(0)));
        // The new order holds once the database has sent the stored notes back.
        settle();
        assertEquals(after, titles());
        waitUntilStored(notes -> order(notes, before.get(1)) < order(notes, before.get(0)));
    }

    // ---------------------------------------------------------------------------------------------

    private void addNotes(String... titles) {
        // The view model is scoped to the activity, so the save goes through the same provider
        // scope the screen uses.
        NoteViewModel viewModel = ViewModelProviders.of(activity).get(NoteViewModel.class);
        for (String title : titles) {
            Note note = new Note();
            note.getPlainNote().setType(PlainNote.Type.Text);
            note.getPlainNote().setTitle(title);
            note.getPlainNote().setBody(title + " body");
            viewModel.saveNote(note);
            // Each note must show before the next is saved, so the saves happen one after another.
            waitUntil(() -> titles().contains(title));
        }
    }

    /** Waits until the database holds the note in the state the predicate checks. */
    private void waitUntilStored(String title, Predicate<Note> predicate) {
        // A missing note fails the check rather than passing null into the predicate.
        waitUntilStored(notes -> find(notes, title) != null && predicate.test(find(notes, title)));
    }

    /** Waits until the notes the database holds, read through a new LiveData, pass the check. */
    private void waitUntilStored(Predicate<List<Note>> predicate) {
        AtomicReference<List<Note>> notes = new AtomicReference<>();
        // A new view model that the screen does not hold reads the stored notes, not what the
        // screen shows.
        LiveData<List<Note>> liveData = new NoteViewModel().getAllNotes();
        // The observer keeps only the latest list, so the check always sees the newest emission.
        Observer<List<Note>> observer = notes::set;
        // observeForever needs no lifecycle owner, so the LiveData is active while waitUntil
        // polls.
        liveData.observeForever(observer);
        try {
            waitUntil(() -> notes.get() != null && predicate.test(notes.get()));
        } finally {
            // Removed in finally, so a failed wait does not leave the observer attached for later
            // tests.
            liveData.removeObserver(observer);
        }
    }

    private static long order(List<Note> notes, String title) {
        Note note = find(notes, title);
        // A missing note counts as last. For example, if the note dragged up were missing,
        // MAX_VALUE < x would be false and the wait would fail.
        return note == null ? Long.MAX_VALUE : note.getPlainNote().getOrder();
    }

    /**
     * Returns the first note with the title, or null. Both copies in the copy test match, so the
     * first is returned.
     */
    private static Note find(List<Note> notes, String title) {
        for (Note note : notes) {
            if (title.equals(note.getPlainNote().getTitle())) {
                return note;
            }
        }
        return null;
    }

    /** The colour the card's background shape is filled with. */
    private static int cardColor(View card) {
        Drawable background = card.getBackground();
        // The ripple's layer with the selector id holds the state list that draws the card's
        // states.
        StateListDrawable selector = (StateListDrawable) ((RippleDrawable) background).findDrawableByLayerId(R.id.card_selector_for_ripple);
        DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) selector.getConstantState();
        // The last child of the state list is taken, and within it the layer with the card shape
        // id holds the fill.
        LayerDrawable layers = (LayerDrawable) state.getChildren()[state.getChildCount() - 1];
        return ((GradientDrawable) layers.findDrawableByLayerId(R.id.card_shape)).getColor().getDefaultColor();
    }

    private TabInfo firstCustomTab() {
        // Loops up to the adapter's page count but reads the adapter's tabInfos list, so both are
        // expected to line up.
        for (int i = 0; i < pager().getAdapter().getCount(); i++) {
            TabInfo tabInfo = tabInfos().get(i);
            if (tabInfo.getType() == TabInfo.Type.Custom) {
                return tabInfo;
            }
        }
        // The label test needs at least one custom tab; without one it fails here.
        throw new AssertionError("no custom tab");
    }

    @SuppressWarnings("unchecked")
    private List<TabInfo> tabInfos() {
        // The adapter keeps its tabs in a private field, read by reflection.
        return (List<TabInfo>) ReflectionHelpers.getField(pager().getAdapter(), "tabInfos");
    }

    private NoteTabsFragment tabsFragment() {
        return (NoteTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private ViewPager pager() {
        return tabsFragment().getView().findViewById(R.id.view_pager);
    }

    private DashboardFragment dashboard() {
        NoteTabsFragment tabs = tabsFragment();
        // Each step may be missing while the screen is still starting, so this returns null rather
        // than throwing; waitUntil in startApp relies on that.
        if (tabs == null || tabs.getView() == null || pager().getAdapter() == null || pager().getAdapter().getCount() == 0) {
            return null;
        }
        // getItem returns the fragment for the page the pager shows.
        return (DashboardFragment) ((NotePagerAdapter) pager().getAdapter()).getItem(pager().getCurrentItem());
    }

    private NoteSection section(NoteSection.Type type) {
        RecyclerView.Adapter<?> adapter = dashboard().getSectionedAdapter();
        // Walks the positions and returns the first section of the wanted type; it throws if none
        // is found.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object section = dashboard().getSectionedAdapter().getSectionForPosition(i);
            if (section instanceof NoteSection && ((NoteSection) section).getType() == type) {
                return (NoteSection) section;
            }
        }
        throw new AssertionError("no section " + type);
    }

    /** The titles of the cards shown, in adapter order. */
    private List<String> titles() {
        // An empty list comes back while the dashboard or its list is missing, so waitUntil can
        // call this early.
        List<String> titles = new ArrayList<>();
        DashboardFragment dashboard = dashboard();
        if (dashboard == null || dashboard.getRecyclerView() == null) {
            return titles;
        }
        RecyclerView recyclerView = dashboard.getRecyclerView();
        List<View> children = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            children.add(recyclerView.getChildAt(i));
        }
        // Child views need not be in adapter order, so they are sorted by adapter position to give
        // the order shown on screen.
        children.sort((a, b) -> recyclerView.getChildAdapterPosition(a) - recyclerView.getChildAdapterPosition(b));
        for (View child : children) {
            TextView title = child.findViewById(R.id.title_text_view);
            // Children without a title view, such as section headers, are skipped.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Only cards laid out as children are searched, so a card scrolled out of view is not found.
     */
    private View cardWithTitle(String title) {
        RecyclerView recyclerView = dashboard().getRecyclerView();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            TextView text = child.findViewById(R.id.title_text_view);
            if (text != null && title.contentEquals(text.getText())) {
                return child;
            }
        }
        throw new AssertionError("no card " + title + " in " + titles());
    }

    private void clickActionModeItem(int id) {
        // The activity keeps its action mode in a private field; it is null unless a long click
        // started one.
        ActionMode actionMode = ReflectionHelpers.getField(activity, "actionMode");
        assertNotNull("action mode", actionMode);
        // performIdentifierAction runs the item's handler as a tap would; false means nothing
        // handled it.
        assertTrue(((MenuBuilder) actionMode.getMenu()).performIdentifierAction(id, 0));
        idle();
    }

    private void chooseInDialog(String tag, int index) {
        chooseInDialog(activity.getSupportFragmentManager(), tag, index);
    }

    private void chooseInDialog(FragmentManager fragmentManager, String tag, int index) {
        DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        assertNotNull(tag, dialogFragment);
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // A click with no view, at the given position and id, fires the list's item listener just
        // as a tap on that row would.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
            if (recyclerView.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper attaches itself as an item decoration, and its callback sits in
                // the private field mCallback.
                return ReflectionHelpers.getField(recyclerView.getItemDecorationAt(i), "mCallback");
            }
        }
        throw new AssertionError("no ItemTouchHelper");
    }

    /** Lets the database thread and the main looper run for a while. */
    private static void settle() {
        // Unlike waitUntil this has no condition: 30 rounds of 50 ms on the looper clock and 10 ms
        // of real sleep, so late results get time to arrive.
        for (int i = 0; i < 30; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        // idleFor moves the looper clock on by 50 ms and runs every task due by then, including
        // delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Room and the repositories work on their own threads; their results arrive on the main looper. */
    private void waitUntil(BooleanSupplier condition) {
        // Up to 300 rounds, each advancing the looper by 50 ms and sleeping 10 ms for the database
        // threads, about 3 s of real time. On failure the message lists the cards shown.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time; cards shown: " + titles());
    }
}
