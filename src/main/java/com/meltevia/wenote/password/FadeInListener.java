package com.meltevia.wenote.password;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the view visible when its fade-in starts, so the fade can be seen, and keeps it visible.
 */
class FadeInListener implements Animation.AnimationListener {
    private final SetupPasswordDialogFragment fragment;
    private final View view;

    FadeInListener(SetupPasswordDialogFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
