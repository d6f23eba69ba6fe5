package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoTrash;

import java.util.List;

/**
 * Access to tab_info and tab_info_trash. Lists of tabs come in their `order`.
 */
public abstract class TabInfoDao {
    public abstract List<TabInfo> getTabInfos();

    /**
     * Same as getTabInfos.
     */
    public List<TabInfo> getAll() {
        return getTabInfos();
    }

    public abstract LiveData<List<TabInfo>> observeTabInfos();

    public abstract List<TabInfo> getTabInfosByType(int code);

    public abstract boolean existsByName(String name);

    public abstract long insertTabInfo(TabInfo tabInfo);

    public abstract void insertTabInfos(List<TabInfo> tabInfos);

    public abstract void deleteTabInfo(TabInfo tabInfo);

    public abstract void deleteTabInfos(List<TabInfo> tabInfos);

    public abstract void deleteTabInfoByUuid(String uuid);

    public abstract void updateColor(long id, int colorIndex, int customColor, long syncedTimestamp);

    public abstract void updateName(long id, String name, long syncedTimestamp);

    public abstract void updateOrder(long id, int order);

    /**
     * Moves the notes labelled oldName to the label newName.
     */
    public abstract void relabelNotes(String oldName, String newName, long syncedTimestamp);

    public abstract List<TabInfoTrash> getTabInfoTrashes();

    public abstract void insertTabInfoTrash(TabInfoTrash tabInfoTrash);

    public abstract void insertTabInfoTrashes(List<TabInfoTrash> tabInfoTrashes);

    public abstract void deleteAllTabInfoTrashes();

    public abstract void deleteTabInfoTrashesBefore(long syncedTimestamp);

    public void updateOrders(List<TabOrderEntry> tabOrderEntries) {
        for (TabOrderEntry tabOrderEntry : tabOrderEntries) {
            updateOrder(tabOrderEntry.tabId, tabOrderEntry.position);
        }
    }

    /**
     * Deletes the tab and records its uuid in tab_info_trash, so that sync deletes it elsewhere
     * too.
     */
    public void trashTabInfo(TabInfo tabInfo) {
        deleteTabInfo(tabInfo);
        insertTabInfoTrash(new TabInfoTrash(tabInfo.getUuid()));
    }

    /**
     * Inserts a new tab, then writes the orders of all tabs.
     */
    public void insertTabInfoWithOrders(TabInfo tabInfo, List<TabOrderEntry> tabOrderEntries) {
        insertTabInfo(tabInfo);
        updateOrders(tabOrderEntries);
    }

    /**
     * Renames the tab and moves its notes along to the new label.
     */
    public void renameTabInfo(long id, String newName, String oldName, long syncedTimestamp) {
        updateName(id, newName, syncedTimestamp);
        relabelNotes(oldName, newName, syncedTimestamp);
    }

    /**
     * Trashes the tab; its notes stay, with no label.
     */
    public void deleteTabWithLabel(TabInfo tabInfo, long syncedTimestamp) {
        trashTabInfo(tabInfo);
        relabelNotes(tabInfo.getName(), null, syncedTimestamp);
    }
}
