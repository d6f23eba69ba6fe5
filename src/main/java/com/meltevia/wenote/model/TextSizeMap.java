/*
 * Translates TextSize constants to and from their integer code, using a lookup filled from
 * values() when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.ui.TextSize;

public class TextSizeMap {
    private static final SparseArray<TextSize> byCode = new SparseArray<>();

    static {
        for (TextSize type : TextSize.values()) {
            byCode.put(type.code, type);
        }
    }

    /**
     * Gives null when no TextSize carries the code, so callers need a default.
     */
    public static TextSize fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(TextSize textSize) {
        return textSize.code;
    }
}
