package com.meltevia.wenote.note;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Makes header and spacer rows span every column of a staggered grid.
 */
final class FullSpanHelper {

    private FullSpanHelper() {
    }

    /**
     * Returns true when the row was not full-span yet and now is.
     */
    static boolean applyFullSpan(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof StaggeredGridLayoutManager.LayoutParams)) {
            return false;
        }
        StaggeredGridLayoutManager.LayoutParams staggeredParams = (StaggeredGridLayoutManager.LayoutParams) params;
        if (staggeredParams.isFullSpan()) {
            return false;
        }
        staggeredParams.setFullSpan(true);
        view.setLayoutParams(staggeredParams);
        return true;
    }
}
