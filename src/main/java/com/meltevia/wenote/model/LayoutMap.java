/*
 * Maps Layout constants to and from their integer code, using a lookup filled from values() when
 * the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.Layout;

public class LayoutMap {
    private static final SparseArray<Layout> byCode = new SparseArray<>();

    static {
        for (Layout layout : Layout.values()) {
            byCode.put(layout.code, layout);
        }
    }

    /**
     * Gives null when no Layout uses the code, so the caller must supply a fallback.
     */
    public static Layout fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(Layout layout) {
        return layout.code;
    }
}
