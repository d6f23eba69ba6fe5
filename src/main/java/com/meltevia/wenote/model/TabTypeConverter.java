package com.meltevia.wenote.model;

import android.util.SparseArray;

/**
 * TabInfo.Type to and from its stored code. fromCode returns null for an unknown code.
 */
public class TabTypeConverter {
    private static final SparseArray<TabInfo.Type> byCode = new SparseArray<>();

    static {
        for (TabInfo.Type type : TabInfo.Type.values()) {
            byCode.put(type.code, type);
        }
    }

    public static TabInfo.Type fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(TabInfo.Type type) {
        return type.code;
    }
}
