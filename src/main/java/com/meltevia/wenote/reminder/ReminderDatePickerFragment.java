/*
 * Date picker dialog for reminders. Callers create it through newInstance or newInstanceMinToday,
 * which store a default date and a minimum timestamp in the arguments. onCreateDialog reads these
 * back, blocks earlier dates and applies the user's first day of week. The picked date goes to the
 * target fragment only if it implements OnReminderDateSetListener, so callers must set a target
 * fragment.
 */
package com.meltevia.wenote.reminder;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.calendar.FirstDayOfWeek;

import java.util.Calendar;

import org.threeten.bp.LocalDate;

public class ReminderDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * month follows the DatePicker convention in which 0 is January; minTimestamp is in epoch
     * milliseconds.
     */
    public static ReminderDatePickerFragment newInstance(int year, int month, int dayOfMonth, long minTimestamp) {
        ReminderDatePickerFragment fragment = new ReminderDatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("INTENT_EXTRA_DEFAULT_YEAR", year);
        bundle.putInt("INTENT_EXTRA_DEFAULT_MONTH", month);
        bundle.putInt("INTENT_EXTRA_DEFAULT_DAY_OF_MONTH", dayOfMonth);
        bundle.putLong("INTENT_EXTRA_MIN_TIMESTAMP", minTimestamp);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ReminderDatePickerFragment newInstanceMinToday(int year, int month, int dayOfMonth) {
        // The minimum is the start of today, converted to epoch milliseconds in the zone returned
        // by ReminderTimeZone.getZone().
        LocalDate now = LocalDate.now();
        long minTimestamp = now.atStartOfDay(ReminderTimeZone.getZone()).toInstant().toEpochMilli();
        return newInstance(year, month, dayOfMonth, minTimestamp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int year = args.getInt("INTENT_EXTRA_DEFAULT_YEAR");
        int month = args.getInt("INTENT_EXTRA_DEFAULT_MONTH");
        int dayOfMonth = args.getInt("INTENT_EXTRA_DEFAULT_DAY_OF_MONTH");
        long min = args.getLong("INTENT_EXTRA_MIN_TIMESTAMP");
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), this, year, month, dayOfMonth);
        datePickerDialog.getDatePicker().setMinDate(min);
        // setFirstDayOfWeek exists only from API 21, so older devices keep the locale's default
        // first day.
        if (Build.VERSION.SDK_INT >= 21) {
            FirstDayOfWeek firstDay = WeNoteOptions.INSTANCE.getFirstDayOfWeek();
            if (firstDay == FirstDayOfWeek.Sunday) {
                datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.SUNDAY);
            } else if (firstDay == FirstDayOfWeek.Monday) {
                datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
            } else {
                // Any value other than Sunday or Monday must be Saturday; requireTrue stops an
                // unhandled FirstDayOfWeek value from silently becoming Saturday.
                AppUtils.requireTrue(firstDay == FirstDayOfWeek.Saturday);
                datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.SATURDAY);
            }
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Without a target fragment that implements the listener, the picked date is ignored.
        Fragment parentFragment = getTargetFragment();
        if (parentFragment instanceof OnReminderDateSetListener) {
            ((OnReminderDateSetListener) parentFragment).onDateSelected(year, month, dayOfMonth);
        }
    }

}
