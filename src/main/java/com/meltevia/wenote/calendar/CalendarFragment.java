/*
 * The month grid and the day list both read entriesByDay, which refreshData rebuilds from the
 * notes list. The note LiveData observer, moveMonth and refreshContent each call refreshData and
 * then refreshView. A tap on a day changes only selectedDay and calls refreshView, since the map
 * does not change. The month is always kept on its 1st. The day adapter puts leading blank cells
 * before the 1st, and the entry adapter re-reads the selected day's list each time it counts or
 * binds.
 */
package com.meltevia.wenote.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calendar tab: a month of days, each marked when a note has a reminder on it, and below the
 * notes whose reminder falls on the selected day. Repeating reminders appear on every day they
 * occur.
 */
public class CalendarFragment extends Fragment {

    /**
     * One note on one day, with the moment its reminder goes off that day.
     */
    static final class Entry {
        /**
         * The note as loaded, so a tap can open it by its id.
         */
        final Note note;
        /**
         * The occurrence's date combined with the reminder's hour and minute; entries of a day are
         * sorted by it.
         */
        final long timestamp;

        Entry(Note note, long timestamp) {
            this.note = note;
            this.timestamp = timestamp;
        }
    }

    /**
     * First day of the shown month.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * Start of the chosen day; it is saved and restored across recreation as a millisecond value.
     */
    private final Calendar selectedDay = Calendar.getInstance();

    /**
     * Latest list from the repository; refreshData reads it and the observer replaces its
     * contents.
     */
    private final List<Note> notes = new ArrayList<>();
    /**
     * Day of month (1-based) to the reminders on it, for the shown month.
     */
    private final Map<Integer, List<Entry>> entriesByDay = new HashMap<>();

    private TextView monthTextView;
    /**
     * Both adapters belong to the fragment rather than the view, so a new view reuses them along
     * with their current data.
     */
    private final DayAdapter dayAdapter = new DayAdapter();
    private final EntryAdapter entryAdapter = new EntryAdapter();
    private TextView emptyTextView;

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only matters on a fresh start; a restored value replaces it on the next line.
        ReminderUtils.clearTimeOfDay(selectedDay);
        if (savedInstanceState != null) {
            selectedDay.setTimeInMillis(savedInstanceState.getLong("SELECTED_DAY_KEY"));
        }
        // The month comes from the selected day with the date set to 1. For example, a selected 17
        // March gives a month of 1 March, carrying the same time of day.
        month.setTimeInMillis(selectedDay.getTimeInMillis());
        month.set(Calendar.DATE, 1);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("SELECTED_DAY_KEY", selectedDay.getTimeInMillis());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calendar_fragment, container, false);
        monthTextView = view.findViewById(R.id.month_text_view);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        view.findViewById(R.id.previous_month_button).setOnClickListener(v -> moveMonth(-1));
        view.findViewById(R.id.next_month_button).setOnClickListener(v -> moveMonth(1));

        RecyclerView dayRecyclerView = view.findViewById(R.id.day_recycler_view);
        // Seven columns, one per weekday, so each row of cells is one week.
        dayRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));
        dayRecyclerView.setAdapter(dayAdapter);

        RecyclerView noteRecyclerView = view.findViewById(R.id.recycler_view);
        noteRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noteRecyclerView.setAdapter(entryAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observer is tied to the view's lifecycle: it stops when the view is destroyed, and a
        // new view registers it again.
        LiveData<List<Note>> liveData = NoteRepository2.INSTANCE.observeActiveNotes();
        liveData.observe(getViewLifecycleOwner(), list -> {
            notes.clear();
            if (list != null) {
                notes.addAll(list);
            }
            refreshData();
            refreshView();
        });
    }

    private void moveMonth(int amount) {
        // Because month is always on its 1st, adding months never overflows into the next month. 1
        // January plus one month is 1 February, even though 31 January plus one month would not
        // be.
        month.add(Calendar.MONTH, amount);
        // The 1st of the new month becomes selected, so the list below shows that day's reminders.
        selectedDay.setTimeInMillis(month.getTimeInMillis());
        refreshData();
        refreshView();
    }

    /**
     * Recomputes the reminders of the shown month from the loaded notes.
     */
    public void refreshData() {
        // The map is rebuilt from scratch, so days left over from another month or a removed
        // reminder do not linger.
        entriesByDay.clear();
        int year = month.get(Calendar.YEAR);
        // listOccurrencesForNote takes 1-based months.
        int monthValue = month.get(Calendar.MONTH) + 1;
        Calendar day = Calendar.getInstance();
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            // Notes without a reminder, and trashed notes, never mark a day.
            if (plainNote.getReminderType() == Reminder.Type.None || plainNote.isTrashed()) {
                continue;
            }
            // Each occurrence keeps its own date but takes the hour and minute of the note's
            // reminder. A weekly reminder set for 09:30 on 3 March yields 09:30 entries on 3, 10,
            // 17, 24 and 31 March.
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(plainNote.getReminderTimestamp());
            for (long occurrence : ReminderUtils.listOccurrencesForNote(plainNote, year, monthValue, monthValue)) {
                day.setTimeInMillis(occurrence);
                day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                // The key is the day of month after the time is set, matching the day numbers the
                // grid binds.
                int dayOfMonth = day.get(Calendar.DATE);
                List<Entry> entries = entriesByDay.get(dayOfMonth);
                if (entries == null) {
                    entries = new ArrayList<>();
                    entriesByDay.put(dayOfMonth, entries);
                }
                entries.add(new Entry(note, day.getTimeInMillis()));
            }
        }
        for (List<Entry> entries : entriesByDay.values()) {
            // Earliest first, so the list below reads in order of the day.
            Collections.sort(entries, (a, b) -> Long.compare(a.timestamp, b.timestamp));
        }
    }

    public void refreshView() {
        // refreshContent and moveMonth can run while there is no view; without this guard the text
        // view fields, which may be unset or stale, would be used.
        if (getView() == null) {
            return;
        }
        monthTextView.setText(DateFormat.format("MMMM yyyy", month));
        dayAdapter.notifyDataSetChanged();
        // The list is read here only to decide whether the empty message shows; the entry adapter
        // reads it again itself.
        List<Entry> entries = getEntriesOfSelectedDay();
        entryAdapter.notifyDataSetChanged();
        emptyTextView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Called when the tab's appearance (theme, text size, first day of week) may have changed.
     */
    public void refreshContent() {
        refreshData();
        refreshView();
    }

    List<Entry> getEntriesOfSelectedDay() {
        // A selected day outside the shown month has no entries here, even if the map has the same
        // day number.
        if (selectedDay.get(Calendar.YEAR) != month.get(Calendar.YEAR)
                || selectedDay.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
            return Collections.emptyList();
        }
        List<Entry> entries = entriesByDay.get(selectedDay.get(Calendar.DATE));
        return entries == null ? Collections.<Entry>emptyList() : entries;
    }

    /**
     * Blank cells before the 1st so the 1st falls under its weekday, counted from the first day of
     * the week chosen in the settings.
     */
    private int getLeadingBlankCount() {
        // Weekday of the 1st, because month is always on its 1st.
        int firstWeekday = month.get(Calendar.DAY_OF_WEEK);
        FirstDayOfWeek firstDayOfWeek = WeNoteOptions.INSTANCE.getFirstDayOfWeek();
        int start;
        if (firstDayOfWeek == FirstDayOfWeek.Monday) {
            start = Calendar.MONDAY;
        } else if (firstDayOfWeek == FirstDayOfWeek.Saturday) {
            start = Calendar.SATURDAY;
        } else {
            start = Calendar.SUNDAY;
        }
        // Adding 7 keeps the difference from going negative. For example, if the 1st is a
        // Wednesday (4), a Monday start (2) gives 2 blanks, a Sunday start (1) gives 3, and a
        // Saturday start (7) gives (4 - 7 + 7) % 7 = 4.
        return (firstWeekday - start + 7) % 7;
    }

    private void openNote(Note note) {
        Intent intent = new Intent(getContext(), NewNoteChecklistLauncherFragmentActivity.class);
        // The launcher opens the note by its id under this extra key.
        intent.putExtra("INTENT_EXTRA_ID", note.getPlainNote().getId());
        startActivity(intent);
    }

    private static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final TextView secondTextView;

        TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);
            // Only the entry adapter fills this view; day cells use textView alone.
            secondTextView = itemView.findViewById(R.id.title_text_view);
        }
    }

    private class DayAdapter extends RecyclerView.Adapter<TextViewHolder> {

        @NonNull
        @Override
        public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TextViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.calendar_day_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
            // Cells before the 1st map to a day below 1. With 3 blanks, position 3 becomes day 1
            // and position 2 becomes day 0, which is a blank cell.
            int dayOfMonth = position - getLeadingBlankCount() + 1;
            if (dayOfMonth < 1) {
                // Recycled holders may carry a previous day's text, state and click listener, so
                // each is reset here.
                holder.textView.setText("");
                holder.itemView.setSelected(false);
                holder.itemView.setActivated(false);
                holder.itemView.setOnClickListener(null);
                return;
            }
            holder.textView.setText(String.valueOf(dayOfMonth));
            // A day with reminders is marked; the selected day is highlighted.
            holder.itemView.setActivated(entriesByDay.containsKey(dayOfMonth));
            // Comparing the day number alone would highlight the same date in every month.
            holder.itemView.setSelected(dayOfMonth == selectedDay.get(Calendar.DATE)
                    && selectedDay.get(Calendar.MONTH) == month.get(Calendar.MONTH)
                    && selectedDay.get(Calendar.YEAR) == month.get(Calendar.YEAR));
            holder.itemView.setOnClickListener(v -> {
                // The selection starts from the shown month's 1st and then takes the tapped date,
                // so it always lands inside the shown month.
                selectedDay.setTimeInMillis(month.getTimeInMillis());
                selectedDay.set(Calendar.DATE, dayOfMonth);
                refreshView();
            });
        }

        @Override
        public int getItemCount() {
            // No trailing blanks are added. For example, 3 blanks plus a 31-day month gives 34
            // cells.
            return getLeadingBlankCount() + month.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<TextViewHolder> {

        @NonNull
        @Override
        public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TextViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.calendar_note_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {
            // The entry is read from the selected day's current list, so it matches the count
            // reported by getItemCount.
            Entry entry = getEntriesOfSelectedDay().get(position);
            PlainNote plainNote = entry.note.getPlainNote();
            holder.textView.setText(DateFormat.getTimeFormat(holder.itemView.getContext())
                    .format(new Date(entry.timestamp)));
            String title = plainNote.getTitle();
            // An untitled note shows its body text instead.
            holder.secondTextView.setText(AppUtils.isBlank(title) ? plainNote.getPlainBody() : title);
            holder.itemView.setOnClickListener(v -> openNote(entry.note));
        }

        @Override
        public int getItemCount() {
            return getEntriesOfSelectedDay().size();
        }
    }

}
