package com.meltevia.wenote.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.meltevia.wenote.AppUtils;

/**
 * Spacing around the cards of a note list: 8 dp on each side of a card, so 8 dp at the outer
 * edges and 16 dp between columns and rows. Rows spanning a whole grid row get none.
 */
public class NoteItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing = AppUtils.dpToPixels(8.0f);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isFullRow(parent.getLayoutManager(), view)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    private static boolean isFullRow(RecyclerView.LayoutManager layoutManager, View view) {
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            return ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).isFullSpan();
        }
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            return spanCount > 1 && ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize() == spanCount;
        }
        return false;
    }
}
