/*
 * Maps Password.Type constants to and from their integer code, with a code-to-type lookup built
 * once when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

public class PasswordTypeMap {
    private static final SparseArray<Password.Type> byCode = new SparseArray<>();

    static {
        for (Password.Type type : Password.Type.values()) {
            byCode.put(type.code, type);
        }
    }

    /**
     * Returns null for a code no Password.Type uses.
     */
    public static Password.Type fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(Password.Type type) {
        return type.code;
    }
}
