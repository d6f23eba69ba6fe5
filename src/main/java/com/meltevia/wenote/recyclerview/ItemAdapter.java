package com.meltevia.wenote.recyclerview;

/**
 * A list part that rows can be dragged in. Both positions are adapter positions.
 */
public interface ItemAdapter {

    /**
     * Returns false when the move does not concern this part, so the next part is asked.
     */
    boolean moveItem(int fromPosition, int toPosition);

    void dismissItem(int position);
}
