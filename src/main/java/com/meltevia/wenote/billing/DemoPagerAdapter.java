/*
 * Page count and page content both read the one list, so the pager's size and order follow it; a
 * page is built from its entry only when the pager asks for that position.
 */
package com.meltevia.wenote.billing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One GenericDemoFragment page per image, in list order.
 */
class DemoPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Integer> images;

    DemoPagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> images) {
        super(fragmentManager);
        // The list is kept by reference, so later changes to it change what getCount and getItem
        // report.
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Fragment getItem(int position) {
        return GenericDemoFragment.newInstance(images.get(position));
    }
}
