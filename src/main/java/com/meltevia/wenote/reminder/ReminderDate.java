package com.meltevia.wenote.reminder;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

import java.util.Calendar;

/**
 * One entry of the reminder dialog's date spinner: today, tomorrow, the same weekday next week, or
 * a date picked from the calendar.
 */
public class ReminderDate {

    public enum Type implements Parcelable {
        Today,
        Tomorrow,
        NextWeek,
        Custom;

        public static final Creator<Type> CREATOR = new ReminderDateTypeCreator();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }
    }

    private static final ReminderDateFormatThreadLocal dateFormat = new ReminderDateFormatThreadLocal();
    private static final WeekdayDateFormatThreadLocal weekdayFormat = new WeekdayDateFormatThreadLocal();

    private final Type type;

    private final Calendar calendar;

    /**
     * The date is fixed from the moment of creation; a Custom date starts as today until
     * setCalendar gives it the picked day.
     */
    public ReminderDate(Type type) {
        this.type = type;
        this.calendar = Calendar.getInstance();
        ReminderUtils.clearTimeOfDay(this.calendar);
        if (type == Type.Tomorrow) {
            this.calendar.add(Calendar.DATE, 1);
        } else if (type == Type.NextWeek) {
            this.calendar.add(Calendar.DATE, 7);
        }
    }

    public Type getType() {
        return type;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Only a Custom entry takes a picked date.
     */
    public void setCalendar(int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
    }

    public String getDateString() {
        return dateFormat.get().format(calendar.getTime());
    }

    /**
     * The text of the entry in the open dropdown.
     */
    public String getDisplayString(Context context) {
        switch (type) {
            case Today:
                return context.getString(R.string.today);
            case Tomorrow:
                return context.getString(R.string.tomorrow);
            case NextWeek:
                return context.getString(R.string.next_weekday_template, weekdayFormat.get().format(calendar.getTime()));
            default:
                return context.getString(R.string.select_date);
        }
    }

}
