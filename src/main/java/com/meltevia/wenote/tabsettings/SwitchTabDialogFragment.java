/*
 * Shows a single-choice dialog of tab titles, built from the TabInfo list and index passed in
 * through the fragment arguments so that both survive recreation. A tap reports the tapped index
 * to the target fragment when it implements ConfirmListener, then dismisses; with a target of any
 * other type the dialog just closes. There is no confirm button.
 */
package com.meltevia.wenote.tabsettings;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.TabInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every tab by name with the current one checked. Picking a tab tells the target fragment,
 * a {@link ConfirmListener}, to switch to it.
 */
public class SwitchTabDialogFragment extends DialogFragment {
    private static final String INTENT_EXTRA_TAB_INFOS = "INTENT_EXTRA_TAB_INFOS";
    private static final String INTENT_EXTRA_SELECTED_INDEX = "INTENT_EXTRA_SELECTED_INDEX";

    /**
     * selectedIndex is the checked row; it must be a valid position in tabInfos, or -1 for no
     * checked row, as AlertDialog's single-choice list allows.
     */
    public static SwitchTabDialogFragment newInstance(ArrayList<TabInfo> tabInfos, int selectedIndex) {
        SwitchTabDialogFragment fragment = new SwitchTabDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(INTENT_EXTRA_TAB_INFOS, tabInfos);
        arguments.putInt(INTENT_EXTRA_SELECTED_INDEX, selectedIndex);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        List<TabInfo> tabInfos = arguments.getParcelableArrayList(INTENT_EXTRA_TAB_INFOS);
        int selectedIndex = arguments.getInt(INTENT_EXTRA_SELECTED_INDEX);
        // One title per tab keeps which equal to the index in tabInfos, which is why setCurrentTab
        // receives which unchanged.
        CharSequence[] titles = new CharSequence[tabInfos.size()];
        for (int i = 0; i < titles.length; i++) {
            String title = AppUtils.tabTitle(tabInfos.get(i));
            // The Settings tab has no title of its own.
            titles[i] = title == null ? getString(R.string.nav_settings) : title;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.switch_tab)
                .setSingleChoiceItems(titles, selectedIndex, (dialog, which) -> {
                    // Looked up at click time rather than captured, since the fragment manager
                    // restores the target after recreation.
                    Fragment target = getTargetFragment();
                    if (target instanceof ConfirmListener) {
                        ((ConfirmListener) target).setCurrentTab(which);
                    }
                    // Dismisses after every tap, including a tap on the already checked tab.
                    dismiss();
                })
                .create();
    }
}
