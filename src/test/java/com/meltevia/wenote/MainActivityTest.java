/*
 * Drives the main activity's navigation drawer under Robolectric and checks where each entry
 * leads: a content fragment swapped into the content container, an activity started for a result,
 * or a dialog fragment found by its tag. The select helper acts like a tap. It checks the item
 * first when the item is checkable, then calls the activity's selection handler. The idle helper
 * then runs the main looper, so fragment transactions posted by that handler have finished before
 * each assertion.
 */
package com.meltevia.wenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.meltevia.wenote.archive.ArchiveFragment;
import com.meltevia.wenote.note.NoteTabsFragment;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;
import com.meltevia.wenote.trash.TrashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The launcher's drawer: each entry shows its screen or opens its dialog or activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // setup() takes the activity through create, start and resume, so the drawer and the
        // default content both exist when the test looks for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first content fragment is committed through the main looper, so content() can only
        // find it after idling.
        idle();
        assertTrue(content(activity) instanceof NoteTabsFragment);
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Notes, Archive and Trash are the first three entries, in that order.
        assertEquals(R.id.nav_notes, navigationView.getMenu().getItem(0).getItemId());
        assertEquals(R.id.nav_archive, navigationView.getMenu().getItem(1).getItemId());
        assertEquals(R.id.nav_trash, navigationView.getMenu().getItem(2).getItemId());

        select(activity, R.id.nav_archive);
        assertTrue(content(activity) instanceof ArchiveFragment);
        // Switching screens also retitles the toolbar with that entry's own string resource.
        assertEquals(activity.getString(R.string.nav_archive), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        select(activity, R.id.nav_trash);
        assertTrue(content(activity) instanceof TrashFragment);
        assertEquals(activity.getString(R.string.nav_trash), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        select(activity, R.id.nav_notes);
        assertTrue(content(activity) instanceof NoteTabsFragment);
        // Coming back to Notes leaves the tab layout visible along with the tabs fragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());

        // Settings replaces no fragment; it starts an activity for a result, which the shadow
        // records and this call takes off its queue.
        select(activity, R.id.nav_settings);
        assertEquals(PreferenceFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        select(activity, R.id.nav_feedback);
        // Feedback and shop open dialog fragments on top of the current content, so they are
        // looked up by tag, not in the content container.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FEEDBACK_DIALOG_FRAGMENT"));

        select(activity, R.id.nav_shop);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SHOP_DIALOG_FRAGMENT"));
    }

    private static void select(MainActivity activity, int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(id);
        // Only checkable entries are highlighted, as a real tap would do; the others go straight
        // to the handler.
        if (item.isCheckable()) {
            navigationView.setCheckedItem(id);
        }
        activity.onNavigationItemSelected(item);
        idle();
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void idle() {
        // idleFor moves the paused looper clock forward by 100 ms, so tasks posted with a delay
        // inside that window also run, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
