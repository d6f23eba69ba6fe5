package com.meltevia.wenote.tabsettings;

/**
 * Target of {@link SwitchTabDialogFragment}: told which tab the user picked.
 */
public interface ConfirmListener {
    void setCurrentTab(int index);
}
