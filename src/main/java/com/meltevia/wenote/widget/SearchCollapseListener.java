/*
 * Handles the expand and collapse of a menu action view for the configure activity. Expanding is
 * always allowed. Collapsing first tells the activity that search is no longer expanded and then
 * allows the collapse.
 */
package com.meltevia.wenote.widget;

import android.view.MenuItem;

class SearchCollapseListener implements MenuItem.OnActionExpandListener
{
    final StickyNoteAppWidgetConfigureFragmentActivity activity;

    SearchCollapseListener(StickyNoteAppWidgetConfigureFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item)
    {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item)
    {
        activity.setSearchExpanded(false);
        return true;
    }
}
