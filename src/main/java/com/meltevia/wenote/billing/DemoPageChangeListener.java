/*
 * Keeps the demo dialog's title, page indicator, arrow tint and arrow visibility in step with the
 * ViewPager's current page. onPageSelected hands the new index to the owning fragment's bindTitle,
 * styleIndicator and tintButton. It then hides the left arrow on the first page and the right
 * arrow on the last page, and logs the index as an event. Scroll position and scroll state
 * callbacks take no action.
 */
package com.meltevia.wenote.billing;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.AppUtils;
import com.rd.PageIndicatorView;

class DemoPageChangeListener implements ViewPager.OnPageChangeListener {
        final GenericDemoDialogFragment fragment;
        final TextView textView;
        final PageIndicatorView indicator;
        final ImageButton leftButton;
        final ImageButton rightButton;

        DemoPageChangeListener(GenericDemoDialogFragment fragment, TextView textView, PageIndicatorView indicator,
                               ImageButton leftButton, ImageButton rightButton) {
            this.fragment = fragment;
            this.textView = textView;
            this.indicator = indicator;
            this.leftButton = leftButton;
            this.rightButton = rightButton;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            fragment.bindTitle(textView, i);
            fragment.styleIndicator(indicator, i);
            fragment.tintButton(leftButton, i);
            fragment.tintButton(rightButton, i);

            // The first branch wins when both apply. For three images, index 0 hides the left
            // arrow, index 2 equals size - 1 and hides the right arrow, and index 1 shows both.
            if (i <= 0) {
                // Hide left
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.VISIBLE);
            } else if (i >= fragment.images.size() - 1) {
                // Hide right
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            } else {
                leftButton.setVisibility(View.VISIBLE);
                rightButton.setVisibility(View.VISIBLE);
            }

            String screenName = "GenericDemoDialogFragment";
            // The page index is logged as text, so page 2 is recorded as "2".
            AppUtils.logEvent(screenName, "onPageSelected", Integer.toString(i));
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    }
