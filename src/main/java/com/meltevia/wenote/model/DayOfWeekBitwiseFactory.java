/*
 * Converts between a raw int bitwise value and a DayOfWeekBitwise, in both directions.
 */
package com.meltevia.wenote.model;

public class DayOfWeekBitwiseFactory {
    public static DayOfWeekBitwise create(int bitwise) {
        return new DayOfWeekBitwise(bitwise);
    }

    public static int toBitwise(DayOfWeekBitwise d) {
        return d.bitwise;
    }
}
