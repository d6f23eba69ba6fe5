/*
 * Inserts three notes: one with a reminder tonight, one a week later and one without a reminder.
 * It then attaches CalendarFragment to a plain activity and checks that the list shows only
 * today's note. insert builds a text note and applies a one-off date-time reminder when the
 * timestamp is positive. It saves the note on DatabaseSync's executor and blocks until the save
 * finishes, so the rows exist before the fragment loads.
 */
package com.meltevia.wenote.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The calendar tab lists the notes whose reminder falls on the selected day (today at start).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private static void insert(String title, long timestamp) throws Exception {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setTitle(title);
        // A timestamp of 0 or less means no reminder is applied.
        if (timestamp > 0) {
            ReminderUtils.applyReminder(note, Reminder.newInstance(Reminder.Type.DateTime, Repeat.NotRepeat,
                    timestamp, 0, 0, DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE));
        }
        // Saved on the database thread, as the app does.
        FutureTask<Long> task = new FutureTask<>(() -> NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList()));
        DatabaseSync.getExecutor().execute(task);
        // Waits at most 10 seconds and throws TimeoutException instead of hanging; a failure
        // inside insertNote comes back wrapped in an ExecutionException.
        task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void listsNotesOfTheSelectedDay() throws Exception {
        Calendar today = Calendar.getInstance();
        // Today at 23:30 keeps the reminder on today's date whatever the current time is.
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 30);
        insert("Dentist", today.getTimeInMillis());
        Calendar nextWeek = (Calendar) today.clone();
        // Seven days on, which is outside today's list.
        nextWeek.add(Calendar.DATE, 7);
        insert("Later", nextWeek.getTimeInMillis());
        insert("No reminder", 0);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CalendarFragment fragment = CalendarFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out the list by hand gives it a size, since it is not shown in a
        // real window.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Only "Dentist" is listed; "Later" falls on another day, and "No reminder" has no
        // reminder at all.
        assertEquals(1, list.getAdapter().getItemCount());
        // The holder is created and bound straight from the adapter with view type 0, independent
        // of what layout put on screen.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals("Dentist", ((TextView) holder.itemView.findViewById(R.id.title_text_view)).getText().toString());
    }

}
