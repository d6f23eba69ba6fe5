/*
 * Builds the label list from the custom tabs when created, keeps it in the arguments, and shows it
 * as a single-choice list headed by a no-label row; tapping a row reports the choice and closes
 * the dialog.
 */
package com.meltevia.wenote.note.label;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.model.TabInfo;

import java.util.ArrayList;

/**
 * Picks a note's label among the custom tabs' names, or no label. The choice goes to the target
 * fragment, a LabelDialogListener.
 */
public class LabelDialogFragment extends DialogFragment {

    private static final String INTENT_EXTRA_LABEL = "INTENT_EXTRA_LABEL";
    private static final String INTENT_EXTRA_LABELS = "INTENT_EXTRA_LABELS";

    public static LabelDialogFragment newInstance(String label, ArrayList<TabInfo> tabInfos) {
        ArrayList<String> labels = new ArrayList<>();
        // Only Custom tabs give labels, in tab order; tabs of other types are skipped.
        for (TabInfo tabInfo : tabInfos) {
            if (tabInfo.getType() == TabInfo.Type.Custom) {
                labels.add(tabInfo.getName());
            }
        }
        LabelDialogFragment dialog = new LabelDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(INTENT_EXTRA_LABEL, label);
        arguments.putStringArrayList(INTENT_EXTRA_LABELS, labels);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String current = getArguments().getString(INTENT_EXTRA_LABEL);
        final ArrayList<String> labels = getArguments().getStringArrayList(INTENT_EXTRA_LABELS);

        // The first row removes the label.
        CharSequence[] titles = new CharSequence[labels.size() + 1];
        titles[0] = getString(R.string.no_label);
        int checkedItem = 0;
        for (int i = 0; i < labels.size(); i++) {
            titles[i + 1] = labels.get(i);
            // Example: labels Work and Home with current Home give rows no label, Work, Home and
            // check row 2; a current label not in the list, or null, leaves row 0 checked, and
            // with repeated names the last match wins.
            if (labels.get(i).equals(current)) {
                checkedItem = i + 1;
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.action_label)
                .setSingleChoiceItems(titles, checkedItem, (dialog, which) -> {
                    // Row 0 maps to null and row n to labels n - 1; the dialog still closes when
                    // the target is not a LabelDialogListener.
                    Fragment target = getTargetFragment();
                    if (target instanceof LabelDialogListener) {
                        ((LabelDialogListener) target).onLabelSelected(which == 0 ? null : labels.get(which - 1));
                    }
                    dismiss();
                })
                .create();
    }
}
