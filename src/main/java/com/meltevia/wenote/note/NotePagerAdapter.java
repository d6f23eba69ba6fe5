package com.meltevia.wenote.note;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.tabsettings.TabInfoSettingsFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page per tab: the Settings tab shows the tab settings, every other tab a DashboardFragment
 * (which hosts the calendar itself on a Calendar tab). Pages are kept per tab id, so reordering or
 * adding tabs moves pages with their tabs, and getItem returns the page already shown for a tab.
 */
public class NotePagerAdapter extends FragmentPagerAdapter {

    private final List<TabInfo> tabInfos;
    private final Map<Long, Fragment> pages = new HashMap<>();

    @SuppressWarnings("deprecation")
    public NotePagerAdapter(FragmentManager fragmentManager, List<TabInfo> tabInfos) {
        // The user-visible-hint behaviour: DashboardFragment refreshes when it becomes visible.
        super(fragmentManager);
        this.tabInfos = tabInfos;
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = tabInfos.get(position);
        Fragment page = pages.get(tabInfo.getId());
        if (page != null) {
            return page;
        }
        if (tabInfo.getType() == TabInfo.Type.Settings) {
            page = TabInfoSettingsFragment.newInstance();
        } else {
            page = DashboardFragment.newInstance(position);
        }
        pages.put(tabInfo.getId(), page);
        return page;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages.put(tabInfos.get(position).getId(), page);
        return page;
    }

    @Override
    public long getItemId(int position) {
        return tabInfos.get(position).getId();
    }

    /**
     * Every page is looked up again by tab id after a change of the tab list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return tabInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return AppUtils.tabTitle(tabInfos.get(position));
    }
}
