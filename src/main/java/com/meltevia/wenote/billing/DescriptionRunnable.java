package com.meltevia.wenote.billing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Runs when a row's description has expanded: the selected row is scrolled into view.
 */
class DescriptionRunnable extends AnimatorListenerAdapter {
    private final ShopDialogFragment fragment;

    DescriptionRunnable(ShopDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.ensureSelectedRowVisible();
    }
}
