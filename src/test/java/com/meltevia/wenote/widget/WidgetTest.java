/*
 * Tests home-screen widgets through Robolectric's widget and alarm shadows. The quick-add buttons
 * must start the editor with a text or checklist note, and "+" opens a dialog whose rows follow
 * the QuickAdd enum order. The midnight refresher must schedule a daily alarm whose receiver
 * broadcasts a note list widget update. A sticky note widget configured by picking a note must
 * then show that note's title and body.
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
 * Home-screen widgets: quick-add buttons, the note list widget's midnight refresh and the sticky
 * note widget (configure, draw).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    /**
     * The shadow creates widgets by provider and layout and returns each widget's current view for
     * clicks and text checks.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void quickAddButtonsOpenTheirScreens() throws Exception {
        int id = widgets.createWidget(QuickAddAppWidgetProvider.class, R.layout.quick_add_app_widget);
        View view = widgets.getViewFor(id);

        // Each button's click is turned into the activity intent it would start; the note to edit
        // travels as the INTENT_EXTRA_NOTE parcelable.
        Intent note = clickAndGetStarted(app, view, R.id.add_note_image_button);
        assertEquals(NewNoteChecklistLauncherFragmentActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(PlainNote.Type.Text, ((Note) note.getParcelableExtra("INTENT_EXTRA_NOTE")).getPlainNote().getType());

        Intent checklist = clickAndGetStarted(app, view, R.id.add_checklist_image_button);
        assertEquals(PlainNote.Type.Checklist, ((Note) checklist.getParcelableExtra("INTENT_EXTRA_NOTE")).getPlainNote().getType());

        // "+" opens the quick-add dialog; its checklist row opens a new checklist.
        Intent add = clickAndGetStarted(app, view, R.id.add_image_button);
        assertEquals(QuickAddLauncherFragmentActivity.class.getName(), add.getComponent().getClassName());
        QuickAddLauncherFragmentActivity host = Robolectric.buildActivity(QuickAddLauncherFragmentActivity.class, add).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        QuickAddDialogFragment dialog = (QuickAddDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("QUICK_ADD_DIALOG_FRAGMENT");
        ListView rows = ((AlertDialog) dialog.getDialog()).getListView();
        // The row position comes from QuickAdd.NewChecklist's ordinal, so the dialog rows must
        // follow the enum order.
        rows.performItemClick(null, QuickAdd.NewChecklist.ordinal(), 0);
        idle();
        // The new checklist is started from the application context, so its intent is read from
        // the application's shadow.
        Intent fromDialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PlainNote.Type.Checklist, ((Note) fromDialog.getParcelableExtra("INTENT_EXTRA_NOTE")).getPlainNote().getType());
        // The host activity only carries the dialog and finishes once a row is chosen.
        assertTrue(host.isFinishing());
    }

    @Test
    public void midnightRefresherIsInstalledAndRefreshesTheWidgets() throws Exception {
        // Stores a note list config for widget id 9 before the refresher is installed and fired.
        onDatabase(() -> NoteListConfigRepository.INSTANCE.insertNoteListConfig(new NoteListConfig(9, TabInfo.Type.All, null,
                255, WeNoteOptions.INSTANCE.getFontType(), com.meltevia.wenote.ui.TextSize.Small,
                com.meltevia.wenote.Layout.List, 1, 3, SortInfo.None)));
        AppWidgetUtils.installMidnightRefresher();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm is taken to be the refresher's; the intent saved in its
        // PendingIntent names the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NoteListAppWidgetsRefresherBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        // INTERVAL_DAY shows the alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // The receiver is called directly with the intent the alarm would deliver.
        new NoteListAppWidgetsRefresherBroadcastReceiver().onReceive(app, fired);
        boolean refreshed = false;
        // The update broadcast may arrive after onReceive returns, so the sent broadcasts are
        // polled up to 50 times at 20 ms, about one second in all.
        for (int i = 0; i < 50 && !refreshed; i++) {
            Thread.sleep(20);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                // A broadcast counts only if it is APPWIDGET_UPDATE aimed at
                // NoteListAppWidgetProvider; |= keeps refreshed true once one is seen, which also
                // ends the loop.
                refreshed |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                        && NoteListAppWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
            }
        }
        assertTrue(refreshed);
    }

    @Test
    public void stickyNoteWidgetShowsTheNotePickedInItsConfiguration() throws Exception {
        insertNote("Shopping", "Eggs");
        // The widget is created with the light sticky note layout, whose title and body views are
        // read below.
        int id = widgets.createWidget(StickyNoteAppWidgetProvider.class, R.layout.sticky_note_widget_light);

        Intent configure = new Intent(app, StickyNoteAppWidgetConfigureFragmentActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        StickyNoteAppWidgetConfigureFragmentActivity activity = Robolectric
                .buildActivity(StickyNoteAppWidgetConfigureFragmentActivity.class, configure).setup().get();
        idle();
        // Only one note is stored, so the first configure row is "Shopping", and clicking it both
        // saves and ends configuration.
        laidOut(activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The view is read again after configuration so it reflects the update pushed for the
        // chosen note.
        View widget = widgets.getViewFor(id);
        assertEquals("Shopping", ((TextView) widget.findViewById(R.id.title_text_view_tb)).getText().toString());
        assertEquals("Eggs", ((TextView) widget.findViewById(R.id.body_text_view_tb)).getText().toString());
    }

}
