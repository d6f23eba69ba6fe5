/*
 * Translates FontType constants to and from their integer code, with a code-to-type lookup filled
 * once when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.font.FontType;

public class FontTypeMap {
    private static final SparseArray<FontType> byCode = new SparseArray<>();

    static {
        for (FontType type : FontType.values()) {
            byCode.put(type.code, type);
        }
    }

    /**
     * Returns null for a code that no FontType carries; callers must check before using the
     * result.
     */
    public static FontType fromCode(int code) {
        return byCode.get(code);
    }

    public static int toCode(FontType fontType) {
        return fontType.code;
    }
}
