/*
 * Holds a pair of text offsets with value equality and writes them to a Parcel as two ints, start
 * then end, which the creator reads back in the same order.
 */
package com.meltevia.wenote.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A selection inside a text field: start and end offsets.
 */
public class Focused implements Parcelable {
    public final int start;
    public final int end;

    private Focused(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static Focused newInstance(int start, int end) {
        return new Focused(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Focused focused = (Focused) o;
        return start == focused.start && end == focused.end;
    }

    @Override
    public int hashCode() {
        // Combines both offsets in order, so (1, 2) hashes to 33 while (2, 1) hashes to 63.
        return 31 * start + end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
    }

    public static final Creator<Focused> CREATOR = new Creator<Focused>() {
        @Override
        public Focused createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first int read is start, matching
            // writeToParcel.
            return new Focused(in.readInt(), in.readInt());
        }

        @Override
        public Focused[] newArray(int size) {
            return new Focused[size];
        }
    };
}
