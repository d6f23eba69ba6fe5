/*
 * Drives note search through the UI under Robolectric. Notes are inserted with ListsTestRig, the
 * search activity is started, and search sets the query on its search view, settles pending work
 * and reads back the titles that the SearchFragment shows. The first test reaches search from
 * MainActivity's menu and follows a result into the editor. The second checks the no-results
 * message and how archived and trashed matches are listed.
 */
package com.meltevia.wenote.search;

import static com.meltevia.wenote.ListsTestRig.cards;
import static com.meltevia.wenote.ListsTestRig.insert;
import static com.meltevia.wenote.ListsTestRig.layOut;
import static com.meltevia.wenote.ListsTestRig.newNote;
import static com.meltevia.wenote.ListsTestRig.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentActivityTest {

    /**
     * Returns the shown notes' titles in list order. settle has to run after setQuery so the
     * fragment has applied the query before getShownNotes is read.
     */
    private static List<String> search(SearchFragmentActivity activity, String query) {
        activity.getSearchView().setQuery(query);
        settle();
        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        List<String> titles = new ArrayList<>();
        for (Note note : fragment.getShownNotes()) {
            titles.add(note.getPlainNote().getTitle());
        }
        return titles;
    }

    @Test
    public void searchFromTheMainMenuFindsNotesByTitleOrBodyAndOpensOne() {
        insert(newNote("Shopping", "milk and eggs"));
        // The Ideas id is kept so the test can check which note the editor is opened with.
        long ideasId = insert(newNote("Ideas", "write a novel"));
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();

        // Choosing the search item starts SearchFragmentActivity, and the test builds that
        // activity from the very intent it was started with.
        mainActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent searchIntent = shadowOf(mainActivity).getNextStartedActivity();
        assertEquals(SearchFragmentActivity.class.getName(), searchIntent.getComponent().getClassName());
        SearchFragmentActivity activity =
                Robolectric.buildActivity(SearchFragmentActivity.class, searchIntent).setup().get();
        settle();

        // An empty query shows no notes. Matching ignores case ("shop" finds Shopping) and also
        // looks in the second text ("novel" finds Ideas through "write a novel").
        assertEquals(java.util.Collections.emptyList(), search(activity, ""));
        assertEquals(java.util.Collections.singletonList("Shopping"), search(activity, "shop"));
        assertEquals(java.util.Collections.singletonList("Ideas"), search(activity, "novel"));

        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // After the "novel" search only Ideas is shown, so the first card is Ideas. Clicking it
        // starts NewGenericFragmentActivity with that note in INTENT_EXTRA_NOTE.
        cards(fragment.getRecyclerView()).get(0).performClick();
        Intent editorIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewGenericFragmentActivity.class.getName(), editorIntent.getComponent().getClassName());
        Note opened = editorIntent.getParcelableExtra("INTENT_EXTRA_NOTE");
        assertEquals(ideasId, opened.getPlainNote().getId());
    }

    @Test
    public void searchListsArchivedAndTrashedNotesInTheirSectionsAndSaysWhenNothingMatches() {
        Note archived = newNote("Receipts", "tax papers");
        archived.getPlainNote().setArchived(true);
        insert(archived);
        Note trashed = newNote("Torn", "old tax form");
        trashed.getPlainNote().setTrashed(true);
        insert(trashed);
        SearchFragmentActivity activity = Robolectric.buildActivity(SearchFragmentActivity.class).setup().get();
        settle();
        SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // layOut gives the RecyclerView child views, so findViewById has something to search
        // inside it.
        layOut(fragment.getRecyclerView());

        search(activity, "nothing like this");
        layOut(fragment.getRecyclerView());
        // With no match, the list shows a view whose text is the no-results string.
        TextView empty = fragment.getRecyclerView().findViewById(R.id.text_view);
        assertEquals(activity.getString(R.string.search_no_results), empty.getText().toString());

        // Both notes match through "tax" in their second text, and the archived note is listed
        // before the trashed one.
        assertEquals(Arrays.asList("Receipts", "Torn"), search(activity, "tax"));
    }
}
