package com.meltevia.wenote.trash;

import com.meltevia.wenote.SparseBooleanArrayParcelable;

/**
 * Target of {@link ConfirmDeleteDialogFragment}.
 */
public interface TrashListener {
    /**
     * The user confirmed deleting forever. A null selection means every note in the trash.
     */
    void onDeleteConfirmed(SparseBooleanArrayParcelable selectedItems);
}
