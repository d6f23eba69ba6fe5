package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.TabInfo;

import java.util.List;

/**
 * Tabs of the live database. Every method runs on the caller's thread, which must not be the
 * main thread; TabInfoViewModel queues its writes on DatabaseSync's executor.
 */
public enum TabInfoRepository {
    INSTANCE;

    private static TabInfoDao tabInfoDao() {
        return WeNoteRoomDatabase.getInstance().tabInfoDao();
    }

    public LiveData<List<TabInfo>> observeTabInfos() {
        return tabInfoDao().observeTabInfos();
    }

    /**
     * A new list the caller may change, in tab order.
     */
    public List<TabInfo> getAllTabInfos() {
        return tabInfoDao().getTabInfos();
    }

    public boolean existsByName(String name) {
        return tabInfoDao().existsByName(name);
    }

    /**
     * Inserts new tabs and replaces the stored ones with the same id.
     */
    public void insertTabInfos(List<TabInfo> tabInfos) {
        tabInfoDao().insertTabInfos(tabInfos);
    }

    /**
     * Inserts the new tab, then writes the orders of all tabs.
     */
    public void updateTabInfoWithOrders(TabInfo tabInfo, List<TabOrderEntry> tabOrders) {
        tabInfoDao().insertTabInfoWithOrders(tabInfo, tabOrders);
    }

    /**
     * Deletes the row only. Used for the All, Calendar and Settings tabs, whose fixed uuids must
     * never be recorded as deleted.
     */
    public void deleteTabInfo(TabInfo tabInfo) {
        tabInfoDao().deleteTabInfo(tabInfo);
    }

    /**
     * Removes a tab: deletes it and records its uuid in tab_info_trash, so that sync removes it
     * on the other side too.
     */
    public void addTabInfo(TabInfo tabInfo) {
        tabInfoDao().trashTabInfo(tabInfo);
    }

    public void updateColor(long id, int colorIndex, int customColor, long syncedTimestamp) {
        tabInfoDao().updateColor(id, colorIndex, customColor, syncedTimestamp);
    }

    public void updateOrders(List<TabOrderEntry> tabOrders) {
        tabInfoDao().updateOrders(tabOrders);
    }

    public void renameTab(long id, String newName, String oldName, long syncedTimestamp) {
        tabInfoDao().renameTabInfo(id, newName, oldName, syncedTimestamp);
    }

    /**
     * Removes a Custom tab chosen by the user. Its notes stay and lose the label.
     */
    public void deleteTab(TabInfo tabInfo) {
        tabInfoDao().deleteTabWithLabel(tabInfo, System.currentTimeMillis());
    }
}
