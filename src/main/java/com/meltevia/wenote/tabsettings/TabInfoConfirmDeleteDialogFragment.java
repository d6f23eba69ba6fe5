package com.meltevia.wenote.tabsettings;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.TabInfo;

/**
 * Asks before deleting a tab that still has notes. Shown by {@link TabInfoSettingsFragment} on its
 * child fragment manager; on confirm the tab is removed the same way as a tab without notes.
 */
public class TabInfoConfirmDeleteDialogFragment extends DialogFragment {
    private static final String INTENT_EXTRA_TAB_INFO = "INTENT_EXTRA_TAB_INFO";

    public static TabInfoConfirmDeleteDialogFragment newInstance(TabInfo tabInfo) {
        TabInfoConfirmDeleteDialogFragment fragment = new TabInfoConfirmDeleteDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(INTENT_EXTRA_TAB_INFO, tabInfo);
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TabInfo tabInfo = getArguments().getParcelable(INTENT_EXTRA_TAB_INFO);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_tab_title)
                .setMessage(getString(R.string.delete_tab_message_template, AppUtils.tabTitle(tabInfo)))
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteTab(tabInfo))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void deleteTab(TabInfo tabInfo) {
        TabInfoSettingsFragment fragment = (TabInfoSettingsFragment) getParentFragment();
        if (fragment == null) {
            return;
        }
        // The dialog holds a parcelled copy, so the shown list's own instance is found by id.
        java.util.List<TabInfo> tabs = fragment.getTabRepository().getTabs().getValue();
        if (tabs != null) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).getId() == tabInfo.getId()) {
                    tabs.remove(i);
                    break;
                }
            }
        }
        fragment.reloadTabs();
        fragment.postRunnable(() -> fragment.getTabRepository().deleteTab(tabInfo));
    }
}
