/*
 * Tests reminders end to end under Robolectric: the dialog's buttons, alarms armed through
 * ReminderUtils, the alarm and dismiss receivers, the boot and daily workers that re-arm stored
 * reminders, and editor actions started from a notification. Alarms are read from the shadow
 * AlarmManager and narrowed by nextLiveAlarm to reminder alarms that are not cancelled.
 * WorkManager gets direct executors when this setup initializes it, and database work goes through
 * onDatabase, on the app's database executor. Receivers are called by hand after
 * SystemClock.setCurrentTimeMillis moves the clock to the trigger time.
 */
package com.meltevia.wenote.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Workers;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Reminders: set, change and remove through the dialog; the alarm's notification, Dismiss, the
 * re-armed repeat, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Target fragment for the dialog. It keeps the last reminder set and whether a removal was
     * reported, so tests can read the outcome directly.
     */
    public static class HostFragment extends Fragment implements ReminderListener {
        Reminder reminder;
        boolean removed;

        @Override
        public void onReminderSet(Reminder reminder) {
            this.reminder = reminder;
        }

        @Override
        public void onReminderRemoved() {
            removed = true;
        }
    }

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        try {
            // When this call does the initialization, the direct executors run enqueued work at
            // once on the calling thread. If the application initialized it first, the
            // IllegalStateException is swallowed and its executors stay.
            WorkManager.initialize(app, new Configuration.Builder()
                    .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialized) {
            // The application set it up already.
        }
    }

    /**
     * Runs on the database thread, as the app's own saves do.
     */
    static <T> T onDatabase(java.util.concurrent.Callable<T> callable) throws Exception {
        // Blocks up to ten seconds; an exception from the callable comes back wrapped in
        // ExecutionException.
        FutureTask<T> task = new FutureTask<>(callable);
        DatabaseSync.getExecutor().execute(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * The reminder alarm still able to fire: rescheduling cancels the note's earlier PendingIntent,
     * which takes its alarm away (the shadow keeps it listed).
     */
    private ShadowAlarmManager.ScheduledAlarm nextLiveAlarm() {
        // Keeps the earliest trigger among non-cancelled alarms aimed at AlarmBroadcastReceiver;
        // null if there are none.
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            // WorkManager keeps an alarm of its own.
            boolean reminder = target.getComponent() != null
                    && AlarmBroadcastReceiver.class.getName().equals(target.getComponent().getClassName());
            if (reminder && !shadowOf(alarm.operation).isCanceled()
                    && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        return next;
    }

    /**
     * Builds a text note with the given id and a date-time reminder at the timestamp. Frequency is
     * 0 for a non-repeating kind and 1 otherwise, with no weekdays set.
     */
    static Note noteWithReminder(long id, Repeat repeat, long timestamp) {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setId(id);
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setTitle("Buy milk");
        plainNote.setBody("Two litres");
        ReminderUtils.applyReminder(note, Reminder.newInstance(Reminder.Type.DateTime, repeat, timestamp, 0,
                ReminderUtils.isNoRepeat(repeat) ? 0 : 1, DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE));
        return note;
    }

    /**
     * Hosts the dialog on a plain AppCompatActivity with a view-less HostFragment as its target.
     * commitNow makes the host present before the dialog targets it, and the final idle shows the
     * dialog.
     */
    private HostFragment showDialog(Reminder reminder) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HostFragment host = new HostFragment();
        activity.getSupportFragmentManager().beginTransaction().add(host, "HOST").commitNow();
        ReminderDialogFragment dialog = ReminderDialogFragment.newInstance(reminder);
        dialog.setTargetFragment(host, 0);
        dialog.show(activity.getSupportFragmentManager(), "REMINDER_DIALOG_FRAGMENT");
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /**
     * Presses a button chosen by its DialogInterface constant, then idles so the listener
     * callbacks reach the host.
     */
    private static void click(Fragment host, int which) {
        ReminderDialogFragment dialog = (ReminderDialogFragment) host.getParentFragmentManager()
                .findFragmentByTag("REMINDER_DIALOG_FRAGMENT");
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogSetsChangesAndRemovesTheAlarm() throws Exception {
        // A dialog opened on a reminder of type None and confirmed yields a date-time reminder
        // with no repeat.
        HostFragment host = showDialog(Reminder.newInstance(Reminder.Type.None, Repeat.None, 0, 0, 0, null));
        click(host, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(host.reminder);
        assertEquals(Reminder.Type.DateTime, host.reminder.getType());
        assertEquals(Repeat.NotRepeat, host.reminder.getRepeat());

        Note note = new Note();
        note.getPlainNote().setId(3);
        // Note id 3 identifies the alarm, which must fire exactly at the chosen timestamp.
        ReminderUtils.applyReminder(note, host.reminder);
        ReminderUtils.scheduleNoteReminder(note);
        assertEquals(host.reminder.getTimestamp(), nextLiveAlarm().triggerAtTime);

        // Changing it moves the alarm; the dialog opened on a set reminder keeps its time.
        long later = host.reminder.getTimestamp() + TimeUnit.HOURS.toMillis(5);
        // Reopening with weekly, frequency 2 and a time five hours later must return those values
        // unchanged.
        HostFragment changed = showDialog(Reminder.newInstance(Reminder.Type.DateTime, Repeat.Weekly, later, 0, 2,
                DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE));
        click(changed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(later, changed.reminder.getTimestamp());
        assertEquals(2, changed.reminder.getRepeatFrequency());
        ReminderUtils.applyReminder(note, changed.reminder);
        ReminderUtils.scheduleNoteReminder(note);
        // Rescheduling the same note cancels the first PendingIntent, so nextLiveAlarm sees only
        // the later alarm.
        assertEquals(later, nextLiveAlarm().triggerAtTime);

        HostFragment removing = showDialog(changed.reminder);
        // The neutral button reports removal; clearing the reminder and scheduling again must
        // leave no live alarm.
        click(removing, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(removing.removed);
        ReminderUtils.clearReminder(note);
        ReminderUtils.scheduleNoteReminder(note);
        assertNull(nextLiveAlarm());
    }

    @Test
    public void alarmPostsNotificationRearmsRepeatAndDismisses() throws Exception {
        // Ten minutes ahead, so the alarm lies in the future when it is scheduled.
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
        Note note = noteWithReminder(7, Repeat.Daily, start);
        ReminderUtils.scheduleNoteReminder(note);
        ShadowAlarmManager.ScheduledAlarm alarm = nextLiveAlarm();
        assertEquals(start, alarm.triggerAtTime);

        // The alarm goes off: its own intent reaches the receiver.
        SystemClock.setCurrentTimeMillis(start);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver is called directly with the alarm's saved intent rather than through the
        // broadcast system.
        new AlarmBroadcastReceiver().onReceive(app, fired);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted, tagged com.meltevia.wenote with id 7, and the daily repeat
        // is re-armed exactly one day after start.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertNotNull(shadowOf(manager).getNotification("com.meltevia.wenote", 7));
        assertEquals(start + TimeUnit.DAYS.toMillis(1), nextLiveAlarm().triggerAtTime);

        // Dismiss names the notification by the note id as a long extra; afterwards no
        // notification remains.
        Intent dismiss = new Intent(app, DismissReminderBroadcastReceiver.class)
                .setAction(DismissReminderBroadcastReceiver.dismissAction)
                .putExtra(DismissReminderBroadcastReceiver.notificationIdExtra, 7L);
        new DismissReminderBroadcastReceiver().onReceive(app, dismiss);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void oneTimeReminderIsNotRearmed() throws Exception {
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
        ReminderUtils.scheduleNoteReminder(noteWithReminder(8, Repeat.NotRepeat, start));
        // The scheduled alarm is cancelled first, so any live alarm seen afterwards could only
        // come from the receiver re-arming this one-time reminder, and none may appear.
        ShadowAlarmManager.ScheduledAlarm alarm = nextLiveAlarm();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);

        SystemClock.setCurrentTimeMillis(start);
        new AlarmBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertNull(nextLiveAlarm());
    }

    @Test
    public void bootReceiverRearmsStoredReminders() throws Exception {
        long start = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2);
        // With id 0 the insert returns a new id, under which the alarm is then cancelled, so only
        // the boot path can bring it back.
        Note note = noteWithReminder(0, Repeat.NotRepeat, start);
        long id = onDatabase(() -> NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList()));
        ReminderUtils.cancelAlarm(id);
        assertNull(nextLiveAlarm());

        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver hands the work to WorkManager under the worker's tag; the worker re-arms.
        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosByTag(BootBroadcastReceiverWorker.class.getName()).get().size());
        // The worker built by Workers.create runs through onDatabase, and the re-armed alarm must
        // fire at the original start.
        onDatabase(() -> Workers.create(app, BootBroadcastReceiverWorker.class, Data.EMPTY).doWork());

        assertEquals(start, nextLiveAlarm().triggerAtTime);
    }

    @Test
    public void reminderSetInTheEditorSchedulesItsAlarm() throws Exception {
        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Text);
        // A fresh text note with its reminder cleared is opened in the generic editor, and body
        // text is typed so there is content to save.
        note.getPlainNote().setCreatedTimestamp(System.currentTimeMillis());
        ReminderUtils.clearReminder(note);
        Intent intent = new Intent().putExtra("INTENT_EXTRA_NOTE", note)
                .putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Notes);
        ActivityController<NewGenericFragmentActivity> controller =
                Robolectric.buildActivity(NewGenericFragmentActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        NewGenericFragmentActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.body_edit_text)).setText("Call Anna");

        editor.findViewById(R.id.reminder_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReminderDialogFragment dialog = (ReminderDialogFragment) editor.getSupportFragmentManager()
                .findFragmentById(R.id.content).getParentFragmentManager()
                .findFragmentByTag("REMINDER_DIALOG_FRAGMENT");
        // The reminder the dialog would return is read before OK is pressed, so the test knows
        // which timestamp to expect.
        Reminder chosen = dialog.buildReminder();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The editor saves on pause, and saving arms the alarm.
        controller.pause();
        // An empty task on the database executor is awaited after the pause has queued the save,
        // then the armed alarm is checked against the chosen time.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        DatabaseSync.getExecutor().execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        assertEquals(chosen.getTimestamp(), nextLiveAlarm().triggerAtTime);
    }

    @Test
    public void dailySchedulerRearmsALostRepeat() throws Exception {
        // A weekly reminder three hours ahead is stored and its alarm cancelled; the scheduler
        // worker must restore it at the original start.
        long start = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
        long id = onDatabase(() -> NoteRepository2.INSTANCE.insertNote(
                noteWithReminder(0, Repeat.Weekly, start), Collections.emptyList()));
        ReminderUtils.cancelAlarm(id);
        assertNull(nextLiveAlarm());

        onDatabase(() -> Workers.create(app, RepeatedReminderSchedulerWorker.class, Data.EMPTY).doWork());
        assertEquals(start, nextLiveAlarm().triggerAtTime);
    }

    /**
     * Lets a stored note's reminder go off, taps its notification and answers the editor that the
     * launcher opens: with a menu item of the editor, or (0) with delete forever, as the editor
     * reports it. Returns the note as stored afterwards.
     */
    private Note answerEditorFromNotification(int menuItemId) throws Exception {
        // Stores a one-time reminder note, moves the clock to its start, and hands the alarm
        // receiver an intent that carries the note as JSON.
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10);
        Note note = noteWithReminder(0, Repeat.NotRepeat, start);
        long id = onDatabase(() -> NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList()));
        note.getPlainNote().setId(id);
        SystemClock.setCurrentTimeMillis(start);
        new AlarmBroadcastReceiver().onReceive(app, new Intent(app, AlarmBroadcastReceiver.class)
                .putExtra("INTENT_EXTRA_NOTE_JSON", AppUtils.noteToJson(note)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent opens the launcher activity. The empty task awaited on
        // the IO executor and the idle let the launcher start the editor for a result.
        Intent tapped = shadowOf(shadowOf(manager).getNotification("com.meltevia.wenote", (int) id).contentIntent).getSavedIntent();

        NewNoteChecklistLauncherFragmentActivity launcher =
                Robolectric.buildActivity(NewNoteChecklistLauncherFragmentActivity.class, tapped).setup().get();
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        AppUtils.getIoExecutor().execute(loaded);
        loaded.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        // Result code 7 with the opened intent is the reply sent when menuItemId is 0. Otherwise
        // the editor is built from the same intent, the menu item is clicked, and its own result
        // code and intent are forwarded.
        int resultCode = 7;
        Intent data = opened.intent;
        if (menuItemId != 0) {
            NewGenericFragmentActivity editor =
                    Robolectric.buildActivity(NewGenericFragmentActivity.class, opened.intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(editor).clickMenuItem(menuItemId);
            resultCode = shadowOf(editor).getResultCode();
            data = shadowOf(editor).getResultIntent();
        }
        // The launcher must finish after receiving the result. An empty database round trip runs
        // before the reload, so work the launcher queued there is done first.
        shadowOf(launcher).receiveResult(opened.intent, resultCode, data);
        assertTrue(launcher.isFinishing());
        onDatabase(() -> null);
        return onDatabase(() -> NoteRepository2.INSTANCE.getNoteById(id));
    }

    @Test
    public void trashArchiveAndDeleteInTheEditorOpenedFromTheNotificationAreApplied() throws Exception {
        // Delete must trash the note, archive must archive it, and the 0 path must remove the row
        // so the reload gives null; each call stores a note of its own.
        assertTrue(answerEditorFromNotification(R.id.action_delete).getPlainNote().isTrashed());
        assertTrue(answerEditorFromNotification(R.id.action_archive).getPlainNote().isArchived());
        assertNull(answerEditorFromNotification(0));
    }

}
