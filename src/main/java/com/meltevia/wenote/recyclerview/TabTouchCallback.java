package com.meltevia.wenote.recyclerview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the rows that are ItemTouchHolders. A move goes to the first of the given
 * adapters that accepts it, and only within rows of the same kind and section (same view type).
 * Swiping is off.
 */
public class TabTouchCallback extends ItemTouchHelper.Callback {

    private final boolean verticalOnly;
    private final ItemAdapter[] adapters;
    private boolean dragEnabled = true;

    /**
     * @param verticalOnly true for single-column lists, whose rows move only up and down.
     */
    public TabTouchCallback(boolean verticalOnly, ItemAdapter... adapters) {
        this.verticalOnly = verticalOnly;
        this.adapters = adapters;
    }

    /**
     * Turns dragging by long press on or off.
     */
    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * Same as {@link #setDragEnabled(boolean)}.
     */
    public void setSwipeEnabled(boolean dragEnabled) {
        setDragEnabled(dragEnabled);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!(viewHolder instanceof ItemTouchHolder)) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (!verticalOnly) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return current.getItemViewType() == target.getItemViewType();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        for (ItemAdapter adapter : adapters) {
            if (adapter.moveItem(fromPosition, toPosition)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        for (ItemAdapter adapter : adapters) {
            adapter.dismissItem(position);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHolder) {
            ((ItemTouchHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHolder) {
            ((ItemTouchHolder) viewHolder).onItemClear();
        }
    }
}
