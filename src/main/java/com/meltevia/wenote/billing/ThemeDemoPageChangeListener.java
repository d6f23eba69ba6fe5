/*
 * Reacts to page changes in the theme demo pager. On each selected page it passes the themes, the
 * new index and, in turn, the title view, the page indicator and each of the two arrow buttons to
 * static helpers on ThemeDemoDialogFragment. It then sets which arrows are visible and logs the
 * index. The scroll callbacks do nothing.
 */
package com.meltevia.wenote.billing;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.Theme;
import com.meltevia.wenote.AppUtils;
import com.rd.PageIndicatorView;

class ThemeDemoPageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * All fields are set once in the constructor and are only read afterwards.
     */
    final ThemeDemoDialogFragment owner;
    final Theme[] themes;
    final TextView titleView;
    final PageIndicatorView pageIndicator;
    final ImageButton previousButton;
    final ImageButton nextButton;

    ThemeDemoPageChangeListener(final ThemeDemoDialogFragment owner,
                                final Theme[] themes,
                                final TextView titleView,
                                final PageIndicatorView pageIndicatorView,
                                final ImageButton previousButton,
                                final ImageButton nextButton) {
        super();

        this.owner = owner;
        this.themes = themes;
        this.titleView = titleView;
        this.pageIndicator = pageIndicatorView;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // empty
    }

    @Override
    public void onPageSelected(final int position) {
        // The previous and next buttons are each passed to the same helper, one call per button.
        ThemeDemoDialogFragment.access$1000(this.owner, this.themes, this.titleView, position);
        ThemeDemoDialogFragment.access$1100(this.owner, this.themes, this.pageIndicator, position);
        ThemeDemoDialogFragment.access$1200(this.owner, this.themes, this.previousButton, position);
        ThemeDemoDialogFragment.access$1200(this.owner, this.themes, this.nextButton, position);

        // The first page hides the previous arrow, the last page hides the next arrow, and any
        // page in between shows both. Example: with 5 themes, page 4 reaches the second branch
        // because 4 >= 5 - 1.
        if (position <= 0) {
            this.previousButton.setVisibility(View.INVISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        } else if (position >= (this.themes.length - 1)) {
            this.previousButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.INVISIBLE);
        } else {
            this.previousButton.setVisibility(View.VISIBLE);
            this.nextButton.setVisibility(View.VISIBLE);
        }

        // The selected index is logged as a decimal string under the dialog's event name.
        AppUtils.logEvent("ThemeDemoDialogFragment", "onPageSelected", Integer.toString(position));
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // empty
    }
}
