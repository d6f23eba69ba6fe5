/*
 * Maps Repeat constants to their integer code and back, using a SparseArray filled once from
 * values() when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.reminder.Repeat;

public class RepeatLookup {

    private static final SparseArray<Repeat> repeatByCode = new SparseArray<>();

    static {
        for (Repeat repeat : Repeat.values()) {
            // With duplicate codes, the later constant wins.
            repeatByCode.put(repeat.code, repeat);
        }
    }

    public static int repeatToCode(Repeat repeat) {
        return repeat.code;
    }

    public static Repeat repeatFromCode(int code) {
        // Returns null for an unknown code.
        return repeatByCode.get(code);
    }
}
