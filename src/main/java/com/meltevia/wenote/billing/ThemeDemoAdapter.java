/*
 * Supplies the theme preview pager with one page per demo theme, in the order
 * Theme.getValuesForDemo returns. Each page is a ThemeDemoFragment showing that theme's preview
 * drawable.
 */
package com.meltevia.wenote.billing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;

public class ThemeDemoAdapter extends FragmentPagerAdapter {
    private final Theme []themes;

    public ThemeDemoAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        // ThemeDemoDialogFragment fetches the same array on its own, so page i and its styling
        // match only while both calls return the same order.
        themes = Theme.getValuesForDemo();
    }

    @Override
    public int getCount() {
        return themes.length;
    }

    @Override
    public Fragment getItem(int position) {
        Theme theme = themes[position];

        switch (theme) {
            case White:
                return ThemeDemoFragment.newInstance(R.drawable.white);

            case Purple:
                return ThemeDemoFragment.newInstance(R.drawable.purple);
            case PurpleBlack:
                return ThemeDemoFragment.newInstance(R.drawable.purple_black);

            case Yellow:
                return ThemeDemoFragment.newInstance(R.drawable.yellow);

            case YellowBlack:
                return ThemeDemoFragment.newInstance(R.drawable.yellow_black);

            case Red:
                return ThemeDemoFragment.newInstance(R.drawable.red);

            case Blue:
                return ThemeDemoFragment.newInstance(R.drawable.blue);

            case Green:
                return ThemeDemoFragment.newInstance(R.drawable.green);

            // A demo theme not listed above yields a null page.
            default:
                return null;
        }

    }
}
