/*
 * Maps Reminder.Type constants to their integer code and back. The reverse lookup uses a
 * SparseArray filled once, when the class loads, from every constant's code field.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.reminder.Reminder;

public class ReminderTypeLookup {

    private static final SparseArray<Reminder.Type> reminderTypeByCode = new SparseArray<>();

    static {
        for (Reminder.Type type : Reminder.Type.values()) {
            // If two constants shared a code, the one later in values() order would replace the
            // earlier one.
            reminderTypeByCode.put(type.code, type);
        }
    }

    public static int reminderTypeToCode(Reminder.Type type) {
        return type.code;
    }

    public static Reminder.Type reminderTypeFromCode(int code) {
        // Returns null for a code that no constant has.
        return reminderTypeByCode.get(code);
    }
}
