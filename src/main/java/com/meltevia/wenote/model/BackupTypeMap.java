/*
 * Maps Backup.Type constants to and from their integer code, using a lookup filled from values()
 * when the class first loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

public class BackupTypeMap {
    private static final SparseArray<Backup.Type> byCode = new SparseArray<>();

    static {
        for (Backup.Type type : Backup.Type.values()) {
            byCode.put(type.code, type);
        }
    }

    /**
     * Gives null for a code that no constant uses, so callers must handle a missing type.
     */
    public static Backup.Type fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(Backup.Type type) {
        return type.code;
    }
}
