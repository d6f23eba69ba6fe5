package com.meltevia.wenote.billing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs when a row's description has collapsed. The collapse leaves the view VISIBLE at height 0;
 * it is hidden and its height given back to the layout, so a later expand measures it afresh.
 */
class LayoutRunnable extends AnimatorListenerAdapter {
    private final View view;

    LayoutRunnable(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);
    }
}
