/*
 * Keeps the dialog's working state in two Calendars plus the chosen repeat and end. onCreate seeds
 * that state from saved state, from the passed reminder, or from the next whole hour, and
 * onSaveInstanceState writes it back. onCreateDialog wires three spinners and a time label to that
 * state, and their listeners and the picker callbacks change it. The shared date picker's result
 * is routed by the pickingEndDate flag. Save turns the state into a Reminder with buildReminder
 * and hands it to the target fragment.
 */
package com.meltevia.wenote.reminder;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.DayOfWeekBitwise;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sets, changes or removes a note's reminder: a date, a time, how it repeats and until when. The
 * result goes to the target fragment as ReminderListener.
 */
public class ReminderDialogFragment extends AppCompatDialogFragment
        implements OnReminderDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Spinner position i shows REPEATS[i], and the listener maps a position straight back to this
     * array, so labels and choices stay in this order.
     */
    private static final Repeat[] REPEATS = {
            Repeat.NotRepeat, Repeat.Daily, Repeat.Weekly, Repeat.Monthly, Repeat.Yearly
    };

    private Reminder reminder;

    /**
     * Date and time of the (first) reminder, in the reminder time zone.
     */
    private final Calendar calendar = Calendar.getInstance();
    private Repeat repeat = Repeat.NotRepeat;
    /**
     * setupEndSpinner uses End ordinals as end spinner positions in both directions.
     */
    private End end = End.Forever;
    /**
     * Last day for End.Until; only its date part counts, as buildReminder stretches it to the end
     * of that day.
     */
    private final Calendar endCalendar = Calendar.getInstance();
    /**
     * Tells onDateSelected whether the shared date picker was opened for the end date or for the
     * reminder date; it is set just before each showDatePicker call.
     */
    private boolean pickingEndDate;

    private CustomSpinner dateSpinner;
    private TextView timeTextView;
    private CustomSpinner repeatSpinner;
    private CustomSpinner endSpinner;
    private TextView endDateTextView;
    private ReminderDateSpinnerAdapter dateAdapter;

    public static ReminderDialogFragment newInstance(Reminder reminder) {
        ReminderDialogFragment fragment = new ReminderDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("INTENT_EXTRA_REMINDER", reminder);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reminder = getArguments().getParcelable("INTENT_EXTRA_REMINDER");

        // Saved state wins over the argument, so edits survive the fragment being recreated.
        if (savedInstanceState != null) {
            calendar.setTimeInMillis(savedInstanceState.getLong("STATE_TIMESTAMP"));
            repeat = Repeat.valueOf(savedInstanceState.getString("STATE_REPEAT"));
            end = End.valueOf(savedInstanceState.getString("STATE_END"));
            endCalendar.setTimeInMillis(savedInstanceState.getLong("STATE_END_TIMESTAMP"));
        } else if (reminder != null && reminder.getType() != Reminder.Type.None) {
            calendar.setTimeInMillis(reminder.getTimestamp());
            // Repeat.None is not in REPEATS, so it is shown as NotRepeat, which is.
            repeat = reminder.getRepeat() == Repeat.None ? Repeat.NotRepeat : reminder.getRepeat();
            // Any positive end timestamp means the reminder ends on a day; zero keeps the Forever
            // default.
            if (reminder.getEndTimestamp() > 0) {
                end = End.Until;
                endCalendar.setTimeInMillis(reminder.getEndTimestamp());
            }
        } else {
            // A new reminder starts at the next whole hour.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            // Adding the hour first means 14:37 becomes 15:37 and then 15:00; 23:37 rolls over to
            // 00:00 of the next day.
            calendar.set(Calendar.MINUTE, 0);
        }
        // This runs on every path, restored state included, so the timestamp always falls on a
        // whole minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("STATE_TIMESTAMP", calendar.getTimeInMillis());
        outState.putString("STATE_REPEAT", repeat.name());
        outState.putString("STATE_END", end.name());
        // The end date is saved even under Forever, so a later switch to Until starts from the
        // same date.
        outState.putLong("STATE_END_TIMESTAMP", endCalendar.getTimeInMillis());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.reminder_dialog_fragment, null);
        dateSpinner = view.findViewById(R.id.date_spinner);
        timeTextView = view.findViewById(R.id.time_text_view);
        repeatSpinner = view.findViewById(R.id.repeat_spinner);
        endSpinner = view.findViewById(R.id.end_spinner);
        endDateTextView = view.findViewById(R.id.end_date_text_view);

        setupDateSpinner();
        setupTimeTextView();
        setupRepeatSpinner();
        setupEndSpinner();
        // Runs after the spinners are set up, so the end views match the restored repeat and end
        // before the dialog shows.
        updateEndViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.reminder)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> onSave())
                .setNegativeButton(android.R.string.cancel, null);
        // Only an existing reminder can be removed.
        if (reminder != null && reminder.getType() != Reminder.Type.None) {
            builder.setNeutralButton(R.string.delete, (dialog, which) -> onDelete());
        }
        return builder.create();
    }

    private void setupDateSpinner() {
        dateAdapter = new ReminderDateSpinnerAdapter(requireContext());
        dateSpinner.setAdapter(dateAdapter);
        // Defaults to the last entry, which this class treats as the Custom one; a preset day
        // matching the reminder's day is preferred.
        int position = dateAdapter.getCount() - 1;
        for (int i = 0; i < dateAdapter.getCount(); i++) {
            ReminderDate reminderDate = dateAdapter.getItem(i);
            if (reminderDate.getType() != ReminderDate.Type.Custom
                    && ReminderUtils.isSameCalendarDay(reminderDate.getCalendar(), calendar)) {
                position = i;
                break;
            }
        }
        ReminderDate selected = dateAdapter.getItem(position);
        // When no preset matched, the Custom entry takes the reminder's own date; for example, a
        // reminder three weeks away shows that date instead of today.
        if (selected.getType() == ReminderDate.Type.Custom) {
            selected.setCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE));
        }
        dateSpinner.setSelection(position, false);
        final int initialPosition = position;
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first layout reports the initial selection, not a choice of the user.
                if (first) {
                    first = false;
                    // Skipped only when it equals the starting position; a different first report
                    // is handled like a user choice.
                    if (position == initialPosition) {
                        return;
                    }
                }
                ReminderDate reminderDate = dateAdapter.getItem(position);
                if (reminderDate.getType() == ReminderDate.Type.Custom) {
                    pickingEndDate = false;
                    showDatePicker(calendar);
                } else {
                    // Only the year, month and day change, so the chosen time of day is kept.
                    setDate(reminderDate.getCalendar());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupTimeTextView() {
        updateTimeText();
        // The dialog receives the picked time through onTimeSet; the picker opens at the current
        // hour and minute.
        timeTextView.setOnClickListener(v -> new TimePickerDialog(requireContext(), this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                WeNoteOptions.is24HourClock()).show());
    }

    private void setupRepeatSpinner() {
        List<String> names = new ArrayList<>();
        for (Repeat r : REPEATS) {
            names.add(getString(r.stringResourceId));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.reminder_time_spinner_item, names);
        adapter.setDropDownViewResource(R.layout.reminder_repeat_spinner_dropdown_item);
        repeatSpinner.setAdapter(adapter);
        for (int i = 0; i < REPEATS.length; i++) {
            if (REPEATS[i] == repeat) {
                repeatSpinner.setSelection(i, false);
            }
        }
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                repeat = REPEATS[position];
                updateEndViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupEndSpinner() {
        endSpinner.setAdapter(new EndSpinnerAdapter(requireContext()));
        endSpinner.setSelection(end.ordinal(), false);
        // The same ordinal is used for the guard, and the reverse mapping below indexes End's
        // constants by position.
        final int initialEndPosition = end.ordinal();
        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (first) {
                    first = false;
                    if (position == initialEndPosition) {
                        return;
                    }
                }
                end = End.values()[position];
                if (end == End.Until) {
                    pickingEndDate = true;
                    // Opens at the end date if it is after the reminder, otherwise at the reminder
                    // date, so the picker does not start before the first reminder.
                    showDatePicker(endCalendar.after(calendar) ? endCalendar : calendar);
                }
                // Runs for every choice, so picking Forever hides the end date text again.
                updateEndViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void showDatePicker(Calendar initial) {
        ReminderDatePickerFragment fragment = ReminderDatePickerFragment.newInstanceMinToday(
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DATE));
        // The result comes back through onDateSelected because this fragment is set as the
        // picker's target.
        fragment.setTargetFragment(this, 0);
        fragment.show(getParentFragmentManager(), "REMINDER_DATE_PICKER_FRAGMENT");
    }

    private void setDate(Calendar date) {
        calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
    }

    private void updateTimeText() {
        timeTextView.setText(DateFormat.getTimeFormat(requireContext()).format(calendar.getTime()));
    }

    private void updateEndViews() {
        // The end controls show only for a repeating reminder; a non-repeating one hides both the
        // spinner and the date text.
        boolean repeating = !ReminderUtils.isNoRepeat(repeat);
        endSpinner.setVisibility(repeating ? View.VISIBLE : View.GONE);
        boolean until = repeating && end == End.Until;
        endDateTextView.setVisibility(until ? View.VISIBLE : View.GONE);
        if (until) {
            endDateTextView.setText(AppUtils.formatDate(endCalendar.getTimeInMillis()));
        }
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        if (pickingEndDate) {
            // Only the date changes here; buildReminder later ignores the time fields of
            // endCalendar.
            endCalendar.set(year, month, dayOfMonth);
            updateEndViews();
        } else {
            calendar.set(year, month, dayOfMonth);
            // The last adapter entry is taken to be Custom, as in setupDateSpinner, and the
            // adapter is refreshed so the spinner shows the picked date.
            ReminderDate custom = dateAdapter.getItem(dateAdapter.getCount() - 1);
            custom.setCalendar(year, month, dayOfMonth);
            dateAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateTimeText();
    }

    /**
     * The reminder as the dialog shows it. An unchanged repeat keeps the frequency and the weekdays
     * it had; a new repeat starts every 1 unit on no particular weekdays.
     */
    Reminder buildReminder() {
        // These defaults describe a one-off reminder: frequency 0, nil weekdays and no end, even
        // when end is Until.
        int frequency = 0;
        DayOfWeekBitwise dayOfWeekBitwise = DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE;
        long endTimestamp = 0;
        if (!ReminderUtils.isNoRepeat(repeat)) {
            frequency = 1;
            // The old values are kept only if the repeat kind is unchanged and had a positive
            // frequency; switching a weekly every-2 repeat to Monthly gives frequency 1.
            if (reminder != null && reminder.getRepeat() == repeat && reminder.getRepeatFrequency() > 0) {
                frequency = reminder.getRepeatFrequency();
                dayOfWeekBitwise = reminder.getDayOfWeekBitwise();
            }
            if (end == End.Until) {
                // The whole last day counts.
                Calendar endOfDay = (Calendar) endCalendar.clone();
                ReminderUtils.clearTimeOfDay(endOfDay);
                endOfDay.add(Calendar.DATE, 1);
                // For an end day D, this is midnight of D+1 minus 1 ms, the last millisecond of D.
                endTimestamp = endOfDay.getTimeInMillis() - 1;
            }
        }
        return Reminder.newInstance(Reminder.Type.DateTime, repeat, calendar.getTimeInMillis(),
                endTimestamp, frequency, dayOfWeekBitwise);
    }

    private void onSave() {
        Reminder result = buildReminder();
        Fragment target = getTargetFragment();
        // Nothing is delivered when the target is missing or does not implement ReminderListener.
        if (target instanceof ReminderListener) {
            ((ReminderListener) target).onReminderSet(result);
        }
        // The repeated scheduler is enqueued only for a repeating reminder, after the target has
        // the result.
        if (!ReminderUtils.isNoRepeat(result.getRepeat())) {
            ReminderUtils.enqueueRepeatedScheduler();
        }
    }

    private void onDelete() {
        Fragment target = getTargetFragment();
        if (target instanceof ReminderListener) {
            ((ReminderListener) target).onReminderRemoved();
        }
    }

}
