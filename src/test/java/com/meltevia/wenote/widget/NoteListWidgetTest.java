/*
 * Tests the note list widget with Robolectric's ShadowAppWidgetManager. With the NoteList shop
 * flag set and two notes stored, it creates a widget and runs its configure activity by clicking
 * the first row and Save. It then checks that the stored config is the All tab. A
 * RemoteViewsFactory built for that widget id loads the rows on the database thread. Pressing the
 * widget's sort button and choosing alphabetical order makes the next reload put "a note" before
 * "b note".
 */
package com.meltevia.wenote.widget;

import static com.meltevia.wenote.widget.WidgetTestSupport.clickAndGetStarted;
import static com.meltevia.wenote.widget.WidgetTestSupport.idle;
import static com.meltevia.wenote.widget.WidgetTestSupport.insertNote;
import static com.meltevia.wenote.widget.WidgetTestSupport.laidOut;
import static com.meltevia.wenote.widget.WidgetTestSupport.onDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;

/**
 * Home-screen widgets: quick-add buttons, the note list widget (configure, rows, sort, midnight
 * refresh) and the sticky note widget (configure, draw).
 */
/**
 * The note list widget: configured for a tab, its rows list that tab's notes, and a sort change
 * from the widget reorders them.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteListWidgetTest {

    private Application app;
    /**
     * The shadow lets tests create widgets and read back the view each widget shows.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void noteListWidgetIsConfiguredListsTheTabAndFollowsSort() throws Exception {
        WeNoteOptions.INSTANCE.setShopFlag(Shop.NoteList);
        // "b note" is inserted before "a note", so alphabetical order must reverse insertion
        // order: row 0 becomes aId and row 1 bId.
        long bId = insertNote("b note", "second");
        long aId = insertNote("a note", "first");
        int id = widgets.createWidget(NoteListAppWidgetProvider.class, R.layout.note_list_app_widget);

        Intent configure = new Intent(app, NoteListAppWidgetConfigureFragmentActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NoteListAppWidgetConfigureFragmentActivity activity = Robolectric
                .buildActivity(NoteListAppWidgetConfigureFragmentActivity.class, configure).setup().get();
        idle();
        // The first row of the configure list turns out to be the All tab, as the config check
        // below shows.
        laidOut(activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.save_button).performClick();
        idle();
        // RESULT_OK tells the launcher the widget was configured; the choice itself is read from
        // the database next.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        NoteListConfig config = onDatabase(() -> NoteListConfigRepository.INSTANCE.getNoteListConfig(id));
        assertEquals(TabInfo.Type.All, config.getType());

        // The factory is built from the same widget id extra the widget's service would pass in.
        NoteListAppWidgetRemoteViewsFactory factory = new NoteListAppWidgetRemoteViewsFactory(app,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onDataSetChanged reads from the database, so it runs through onDatabase rather than on
        // the test thread.
        onDatabase(() -> {
            factory.onDataSetChanged();
            return null;
        });
        // The All tab lists both notes, and row 0 can be built.
        assertEquals(2, factory.getCount());
        assertNotNull(factory.getViewAt(0));

        // The widget's sort button, then the chosen sort.
        Intent sort = clickAndGetStarted(app, widgets.getViewFor(id), R.id.sort_image_button);
        SortLauncherFragmentActivity sorter = Robolectric.buildActivity(SortLauncherFragmentActivity.class, sort).setup().get();
        // onSortChanged is called directly with the chosen sort instead of tapping a dialog row.
        sorter.onSortChanged(SortInfo.Alphabet);
        idle();
        // The factory reloads so the new sort applies before the row ids are read.
        onDatabase(() -> {
            factory.onDataSetChanged();
            return null;
        });
        assertEquals(aId, factory.getItemId(0));
        assertEquals(bId, factory.getItemId(1));
    }

}
