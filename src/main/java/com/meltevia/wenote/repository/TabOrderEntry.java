package com.meltevia.wenote.repository;

/**
 * The order value for one row: tabId is the id of a note (note orders) or of a tab (tab orders),
 * position its new `order`.
 */
public final class TabOrderEntry {
    public final long tabId;
    public final int position;

    private TabOrderEntry(long tabId, int position) {
        this.tabId = tabId;
        this.position = position;
    }

    public static TabOrderEntry create(long id, int order) {
        return new TabOrderEntry(id, order);
    }
}
