/*
 * Holds an immutable reminder value and carries it between components as a Parcelable. The creator
 * reads the fields back in the order writeToParcel writes them and rebuilds the object through
 * newInstance, so the null-mask default also applies to parcelled reminders. The nested Type enum
 * parcels itself by constant name.
 */
package com.meltevia.wenote.reminder;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.model.DayOfWeekBitwise;

/**
 * A reminder as the reminder dialog edits it: when, how it repeats and until when. The note keeps
 * the same values in its own reminder columns.
 */
public class Reminder implements Parcelable {

    public enum Type implements Parcelable {
        None(0),
        DateTime(1);

        public static final Creator<Type> CREATOR = new ReminderTypeCreator();

        /**
         * Stored in the reminder_type column; never change a code once used.
         */
        public final int code;

        Type(int code) {
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The constant name is parcelled, not the code, so renaming a constant changes what is
            // parcelled while the stored code stays the same.
            dest.writeString(name());
        }
    }

    private final Type type;
    private final Repeat repeat;
    private final long timestamp;
    /**
     * Zero when the reminder has no end; the dialog reads any positive value as an end date.
     */
    private final long endTimestamp;
    /**
     * Zero for a one-off reminder; the dialog builds a repeat with 1 or with the earlier frequency
     * it keeps.
     */
    private final int repeatFrequency;
    private final DayOfWeekBitwise dayOfWeekBitwise;

    private Reminder(Type type, Repeat repeat, long timestamp, long endTimestamp, int repeatFrequency,
                     DayOfWeekBitwise dayOfWeekBitwise) {
        this.type = type;
        this.repeat = repeat;
        this.timestamp = timestamp;
        this.endTimestamp = endTimestamp;
        this.repeatFrequency = repeatFrequency;
        this.dayOfWeekBitwise = dayOfWeekBitwise;
    }

    /**
     * A null day-of-week mask becomes the nil mask, as notes read from old data may lack it.
     */
    public static Reminder newInstance(Type type, Repeat repeat, long timestamp, long endTimestamp,
                                       int repeatFrequency, DayOfWeekBitwise dayOfWeekBitwise) {
        return new Reminder(type, repeat, timestamp, endTimestamp, repeatFrequency,
                dayOfWeekBitwise == null ? DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE : dayOfWeekBitwise);
    }

    public Type getType() {
        return type;
    }

    public Repeat getRepeat() {
        return repeat;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    public DayOfWeekBitwise getDayOfWeekBitwise() {
        return dayOfWeekBitwise;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order must match createFromParcel exactly, because a parcel carries no field
        // names.
        dest.writeParcelable(type, flags);
        dest.writeParcelable(repeat, flags);
        dest.writeLong(timestamp);
        dest.writeLong(endTimestamp);
        dest.writeInt(repeatFrequency);
        dest.writeParcelable(dayOfWeekBitwise, flags);
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            Type type = in.readParcelable(Type.class.getClassLoader());
            Repeat repeat = in.readParcelable(Repeat.class.getClassLoader());
            long timestamp = in.readLong();
            long endTimestamp = in.readLong();
            int repeatFrequency = in.readInt();
            DayOfWeekBitwise dayOfWeekBitwise = in.readParcelable(DayOfWeekBitwise.class.getClassLoader());
            return newInstance(type, repeat, timestamp, endTimestamp, repeatFrequency, dayOfWeekBitwise);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

}
