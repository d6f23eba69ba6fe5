/*
 * Builds the list from AttachmentQuality.values(), so the labels follow the enum order and the
 * clicked index maps straight back to a quality.
 */
package com.meltevia.wenote.attachment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;

/**
 * Lists the attachment qualities with the current one checked. A pick is reported to the target
 * fragment, if it is an AttachmentQualityListener, and closes the dialog.
 */
public class AttachmentQualityDialog extends DialogFragment {

    public static AttachmentQualityDialog newInstance() {
        return new AttachmentQualityDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AttachmentQuality[] qualities = AttachmentQuality.values();
        final String[] labels = new String[qualities.length];
        final AttachmentQuality current = WeNoteOptions.INSTANCE.getAttachmentQuality();
        // If the stored quality matches no entry, this stays -1 and no item is checked.
        int checked = -1;
        for (int i = 0; i < qualities.length; i++) {
            labels[i] = getString(qualities[i].stringResourceId);
            if (qualities[i] == current) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.attachment_quality_title);
        builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
            // If there is no target fragment, or it is not a listener, the pick is dropped but the
            // dialog still closes.
            Fragment fragment = getTargetFragment();
            if (fragment instanceof AttachmentQualityListener) {
                ((AttachmentQualityListener) fragment).onAttachmentQualityChanged(qualities[which]);
            }
            dismiss();
        });
        // Cancel only closes the dialog. The dialog never writes WeNoteOptions itself, so any
        // change is up to the listener.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
