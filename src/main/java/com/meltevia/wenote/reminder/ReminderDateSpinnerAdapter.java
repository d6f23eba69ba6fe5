/*
 * Spinner adapter holding one ReminderDate per ReminderDate.Type, in enum order, in an
 * unmodifiable list. Drop-down rows show each date's display string. The closed row shows its date
 * string, wrapped in a today or tomorrow template when the date falls on the reference day or the
 * day after. Both views reuse inflated rows through holders stored in the view tag.
 */
package com.meltevia.wenote.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ReminderDateSpinnerAdapter extends ArrayAdapter<ReminderDate> {

    /**
     * The list is unmodifiable, so calling add or remove on the adapter throws
     * UnsupportedOperationException.
     */
    private static List<ReminderDate> createReminderDates() {
        List<ReminderDate> reminderDates = new ArrayList<>();
        for (ReminderDate.Type type : ReminderDate.Type.values()) {
            reminderDates.add(new ReminderDate(type));
        }
        return Collections.unmodifiableList(reminderDates);
    }

    /**
     * The reference day is taken once, when the adapter is built; getView compares every item
     * against this same Calendar.
     */
    private final Calendar calendar = Calendar.getInstance();

    public ReminderDateSpinnerAdapter(Context context) {
        super(context, R.layout.reminder_date_spinner_item, createReminderDates());
        setDropDownViewResource(R.layout.reminder_date_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflation and typeface setup happen once per row view; recycled views reuse the holder
        // from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions,AndroidLintInflateParams
            convertView = inflater.inflate(R.layout.reminder_date_spinner_dropdown_item, parent, false);
            CheckedTextViewHolder holder = new CheckedTextViewHolder();
            //noinspection ConstantConditions
            holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.checked_text_view_0);
            AppUtils.setTypeface(convertView, AppUtils.roboto);
            convertView.setTag(holder);
        }
        // The display string is built with the row view's own context, while getView formats its
        // templates with the application context.
        CheckedTextViewHolder holder = (CheckedTextViewHolder) convertView.getTag();
        //noinspection ConstantConditions
        holder.checkedTextView.setText(getItem(position).getDisplayString(convertView.getContext()));
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //noinspection ConstantConditions,AndroidLintInflateParams
            convertView = inflater.inflate(R.layout.reminder_date_spinner_item, parent, false);
            TextViewHolder holder = new TextViewHolder();
            //noinspection ConstantConditions
            holder.textView = (TextView) convertView.findViewById(R.id.text_view_0);
            AppUtils.setTypeface(convertView, AppUtils.roboto);
            convertView.setTag(holder);
        }
        final TextView textView = ((TextViewHolder) convertView.getTag()).textView;
        ReminderDate reminderDate = getItem(position);
        // Today is checked before tomorrow. With the reference on day D, an item on D uses the
        // today template, one on D+1 the tomorrow template, and one on D+2 only its date string.
        if (ReminderUtils.isSameCalendarDay(reminderDate.getCalendar(), calendar)) {
            textView.setText(WeNoteApplication.getAppContext().getString(
                    R.string.date_string_today_template, reminderDate.getDateString()));
        } else if (ReminderUtils.isNextDay(reminderDate.getCalendar(), calendar)) {
            textView.setText(WeNoteApplication.getAppContext().getString(
                    R.string.date_string_tomorrow_template, reminderDate.getDateString()));
        } else {
            textView.setText(reminderDate.getDateString());
        }
        return convertView;
    }

    private static class CheckedTextViewHolder {
        public CheckedTextView checkedTextView;
    }

    private static class TextViewHolder {
        public TextView textView;
    }

}
