/*
 * Ties a search menu item's expand and collapse to the backup screen: expanding always goes ahead,
 * and collapsing also switches the activity out of search mode.
 */
package com.meltevia.wenote.backup;

import android.view.MenuItem;

class ActionExpandListener implements MenuItem.OnActionExpandListener {
    final BackupViewFragmentActivity backupActivity;

    ActionExpandListener(BackupViewFragmentActivity backupActivity) {
        this.backupActivity = backupActivity;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        backupActivity.setSearchMode(false);
        return true;
    }
}
