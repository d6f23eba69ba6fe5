/*
 * Feeds DiffUtil two snapshots of the tab settings list, each the tabs followed by one footer row.
 * Rows match on tab id and type, and the footer matches only the footer. Contents compare name,
 * colour, colour index and focus; for the footer they compare the old and new focused tabs.
 */
package com.meltevia.wenote.tabsettings;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.TabInfo;

import java.util.List;

/**
 * Compares the tab rows plus the add-tab footer (the last row) against the previous snapshot. The
 * footer's content is the unsaved focused tab, or null when no tab is being added.
 */
class TabInfoDiffCallback extends DiffUtil.Callback {
    private final List<TabInfo> tabs;
    private final List<TabInfo> oldTabs;
    private final TabInfo focusedTab;
    private final TabInfo oldFocusedTab;

    TabInfoDiffCallback(List<TabInfo> tabs, List<TabInfo> oldTabs, TabInfo focusedTab, TabInfo oldFocusedTab) {
        this.tabs = tabs;
        this.oldTabs = oldTabs;
        this.focusedTab = focusedTab;
        this.oldFocusedTab = oldFocusedTab;
    }

    @Override
    public int getOldListSize() {
        // The extra row is the footer, so an empty tab list still has size 1.
        return oldTabs.size() + 1;
    }

    @Override
    public int getNewListSize() {
        return tabs.size() + 1;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // The footer sits at index size; for example, with 3 old tabs, old position 3 is the
        // footer.
        boolean oldFooter = oldItemPosition == oldTabs.size();
        boolean newFooter = newItemPosition == tabs.size();
        if (oldFooter || newFooter) {
            // A footer only matches a footer, never a tab.
            return oldFooter == newFooter;
        }
        TabInfo oldTab = oldTabs.get(oldItemPosition);
        TabInfo newTab = tabs.get(newItemPosition);
        // Id alone is not enough; the type must match too.
        return oldTab.getId() == newTab.getId() && oldTab.getType() == newTab.getType();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil only asks this for pairs that areItemsTheSame accepted, so a new footer here
        // always pairs with the old footer.
        if (newItemPosition == tabs.size()) {
            return sameContent(oldFocusedTab, focusedTab);
        }
        return sameContent(oldTabs.get(oldItemPosition), tabs.get(newItemPosition));
    }

    private static boolean sameContent(TabInfo a, TabInfo b) {
        if (a == null || b == null) {
            // Two nulls are the same, for example no tab being added before or after; one null
            // against a tab is a change.
            return a == b;
        }
        return AppUtils.equalsNullSafe(a.getName(), b.getName())
                && a.getColor() == b.getColor()
                && a.getColorIndex() == b.getColorIndex()
                && a.isFocused() == b.isFocused();
    }
}
