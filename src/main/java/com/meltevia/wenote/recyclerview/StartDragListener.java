package com.meltevia.wenote.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag from a row's drag handle.
 */
public interface StartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
