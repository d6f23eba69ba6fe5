package com.meltevia.wenote.note;

import android.view.View;

/**
 * Receives the card gestures of a NoteSection.
 */
public interface NoteSectionListener {

    void onItemClicked(NoteSection section, View view, int position);

    void onItemLongClicked(NoteSection section, View view, int position);

    /**
     * Both positions are adapter positions inside the same section.
     */
    void onItemMoved(int fromPosition, int toPosition);

    /**
     * A drag has ended; the new order can be stored.
     */
    void onSelectionCleared();
}
