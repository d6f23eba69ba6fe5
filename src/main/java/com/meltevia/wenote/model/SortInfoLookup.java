/*
 * Maps SortInfo constants to their integer code and back, using a SparseArray filled once from
 * values() when the class loads.
 */
package com.meltevia.wenote.model;

import android.util.SparseArray;

import com.meltevia.wenote.SortInfo;

public class SortInfoLookup {

    private static final SparseArray<SortInfo> sortInfoByCode = new SparseArray<>();

    static {
        for (SortInfo sortInfo : SortInfo.values()) {
            // With duplicate codes, the later constant replaces the earlier.
            sortInfoByCode.put(sortInfo.code, sortInfo);
        }
    }

    public static int sortInfoToCode(SortInfo sortInfo) {
        return sortInfo.code;
    }

    public static SortInfo sortInfoFromCode(int code) {
        // Returns null for a code that no constant has.
        return sortInfoByCode.get(code);
    }
}
