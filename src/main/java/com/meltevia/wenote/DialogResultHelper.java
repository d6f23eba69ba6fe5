package com.meltevia.wenote;

import androidx.fragment.app.Fragment;

/**
 * Bookkeeping for answers of GenericConfirmDialog.
 */
public class DialogResultHelper {
    private DialogResultHelper() {
    }

    /**
     * Records that the dialog with this id was dismissed without being confirmed.
     */
    public static void notifyDismissed(Fragment fragment, int dialogId) {
        AppUtils.logEvent(fragment.getClass().getSimpleName(), "dialog_dismissed",
                Integer.toString(dialogId));
    }
}
