/*
 * Holds a set of weekdays as seven bits of one int, with Monday in the lowest bit and Sunday in
 * bit 6. Instances are immutable: on and off return new objects. Equality, hashing and the parcel
 * form all use only that int.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.AppUtils;

import org.threeten.bp.DayOfWeek;

public class DayOfWeekBitwise implements Parcelable {

    /**
     * The empty set, with no day on.
     */
    public static final DayOfWeekBitwise NIL_DAY_OF_WEEK_BITWISE = new DayOfWeekBitwise(0x00);

    public final int bitwise;

    public DayOfWeekBitwise(int bitwise) {
        this.bitwise = bitwise;

        // Seven days fit in bits 0 to 6, so the value must lie between 0 and 0x7F. For example,
        // 0x05 means Monday (0x01) and Wednesday (0x04) are on.
        AppUtils.requireTrue(this.bitwise >= 0x00 && this.bitwise <= 0x7F);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DayOfWeekBitwise other = (DayOfWeekBitwise) obj;

        return bitwise == other.bitwise;
    }

    @Override
    public int hashCode() {
        return bitwise;
    }

    public boolean isOn(DayOfWeek dayOfWeek) {
        // The bit index is the day's ISO value minus Monday's. Monday is 1, so it maps to bit 0
        // (0x01), and Sunday, 7, maps to bit 6 (0x40).
        return (bitwise & (0x01 << (dayOfWeek.getValue() - DayOfWeek.MONDAY.getValue()))) != 0;
    }

    public boolean isOff(DayOfWeek dayOfWeek) {
        return (bitwise & (0x01 << (dayOfWeek.getValue() - DayOfWeek.MONDAY.getValue()))) == 0;
    }

    public DayOfWeekBitwise on(DayOfWeek dayOfWeek) {
        return new DayOfWeekBitwise(bitwise | (0x01 << (dayOfWeek.getValue() - DayOfWeek.MONDAY.getValue())));
    }

    public DayOfWeekBitwise off(DayOfWeek dayOfWeek) {
        // Clearing a day that is already off returns an equal value.
        return new DayOfWeekBitwise(bitwise & ~(0x01 << (dayOfWeek.getValue() - DayOfWeek.MONDAY.getValue())));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitwise);
    }

    protected DayOfWeekBitwise(Parcel in) {
        // Reads back the single int written by writeToParcel.
        bitwise = in.readInt();
    }

    public static final Creator<DayOfWeekBitwise> CREATOR = new DayOfWeekBitwiseCreator();
}
