/*
 * Translates between Attachment.Type constants and their integer code, filling a code-to-type
 * lookup once when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

public class AttachmentTypeMap {
    private static final SparseArray<Attachment.Type> byCode = new SparseArray<>();

    static {
        for (Attachment.Type type : Attachment.Type.values()) {
            byCode.put(type.code, type);
        }
    }

    /**
     * Returns null for a code no constant carries; if two constants shared a code, the later one
     * in values() order would win.
     */
    public static Attachment.Type fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(Attachment.Type type) {
        return type.code;
    }
}
