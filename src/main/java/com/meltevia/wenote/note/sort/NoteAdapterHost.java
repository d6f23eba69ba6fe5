package com.meltevia.wenote.note.sort;

import com.meltevia.wenote.SortInfo;

/**
 * Receives the sort order chosen in SortDialogFragment.
 */
public interface NoteAdapterHost {

    void onSortChanged(SortInfo sortInfo);
}
