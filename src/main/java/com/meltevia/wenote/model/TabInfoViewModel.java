package com.meltevia.wenote.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.TabInfoRepository;
import com.meltevia.wenote.repository.TabOrderEntry;

import java.util.List;

/**
 * The tabs for the screens, live, in tab order. Writes are queued on DatabaseSync's executor and
 * mark the data as needing a sync.
 */
public class TabInfoViewModel extends ViewModel {
    private final LiveData<List<TabInfo>> tabs = TabInfoRepository.INSTANCE.observeTabInfos();

    /**
     * The same LiveData on every call.
     */
    public LiveData<List<TabInfo>> getTabs() {
        return tabs;
    }

    public LiveData<List<TabInfo>> getTabInfosLiveData() {
        return tabs;
    }

    public LiveData<List<TabInfo>> getLiveData() {
        return tabs;
    }

    public void insertTabInfos(List<TabInfo> tabInfos) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.insertTabInfos(tabInfos));
    }

    /**
     * Deletes the row only (All, Calendar and Settings tabs).
     */
    public void deleteTabInfo(TabInfo tabInfo) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.deleteTabInfo(tabInfo));
    }

    /**
     * Removes the tab and records it as deleted for sync.
     */
    public void addTabInfo(TabInfo tabInfo) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.addTabInfo(tabInfo));
    }

    public void insertTab(TabInfo tabInfo, List<TabOrderEntry> tabOrders) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.updateTabInfoWithOrders(tabInfo, tabOrders));
    }

    public void updateColor(long id, int colorIndex, int customColor, long syncedTimestamp) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.updateColor(id, colorIndex, customColor, syncedTimestamp));
    }

    public void updateOrders(List<TabOrderEntry> tabOrders) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.updateOrders(tabOrders));
    }

    /**
     * Renames the tab; its notes move to the new label.
     */
    public void renameTab(long id, String newName, String oldName, long syncedTimestamp) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.renameTab(id, newName, oldName, syncedTimestamp));
    }

    /**
     * Removes a Custom tab chosen by the user; its notes stay, without the label.
     */
    public void deleteTab(TabInfo tabInfo) {
        WeNoteOptions.setSyncRequired(true);
        DatabaseSync.getExecutor().execute(() -> TabInfoRepository.INSTANCE.deleteTab(tabInfo));
    }
}
