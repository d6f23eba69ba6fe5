package com.meltevia.wenote.model;

import android.util.SparseArray;

/**
 * PlainNote.Type to and from its stored code. fromCode returns null for an unknown code.
 */
public class PlainNoteTypeMap {
    private static final SparseArray<PlainNote.Type> byCode = new SparseArray<>();

    static {
        for (PlainNote.Type type : PlainNote.Type.values()) {
            byCode.put(type.code, type);
        }
    }

    public static PlainNote.Type fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(PlainNote.Type type) {
        return type.code;
    }
}
