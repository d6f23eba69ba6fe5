package com.meltevia.wenote.billing;

import android.view.animation.Animation;

/**
 * Runs when a screen of the shop dialog has slid in: the selected row is brought back into view.
 */
class WaitAnimationListener implements Animation.AnimationListener {
    private final ShopDialogFragment fragment;

    WaitAnimationListener(ShopDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.ensureSelectedRowVisible();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
