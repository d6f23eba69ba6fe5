package com.meltevia.wenote.password;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (INVISIBLE, so the layout does not move) when its fade-out ends.
 */
class FadeOutListener implements Animation.AnimationListener {
    private final SetupPasswordDialogFragment fragment;
    private final View view;

    FadeOutListener(SetupPasswordDialogFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
