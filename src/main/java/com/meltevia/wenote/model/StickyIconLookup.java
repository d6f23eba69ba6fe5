/*
 * Maps StickyIcon constants to their integer code and back. The reverse lookup uses a SparseArray
 * filled once, when the class loads, from every constant's code field.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.sticky.StickyIcon;

public class StickyIconLookup {

    private static final SparseArray<StickyIcon> stickyIconByCode = new SparseArray<>();

    static {
        for (StickyIcon stickyIcon : StickyIcon.values()) {
            // If two constants shared a code, the later one in values() order would win.
            stickyIconByCode.put(stickyIcon.code, stickyIcon);
        }
    }

    public static int stickyIconToCode(StickyIcon stickyIcon) {
        return stickyIcon.code;
    }

    public static StickyIcon stickyIconFromCode(int code) {
        // Returns null for a code that no constant has.
        return stickyIconByCode.get(code);
    }
}
