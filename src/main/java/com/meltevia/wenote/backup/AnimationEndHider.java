package com.meltevia.wenote.backup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Animator listener that, when built with visible false, sets the activity's animatedView to GONE
 * once the animation ends, so the hidden view stops taking layout space; with visible true it does
 * nothing at the end.
 */
class AnimationEndHider extends AnimatorListenerAdapter {
    final BackupViewFragmentActivity backupActivity;
    final boolean visible;

    AnimationEndHider(BackupViewFragmentActivity backupActivity, boolean visible) {
        this.backupActivity = backupActivity;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (visible) {
            return;
        }

        super.onAnimationEnd(animation);
        backupActivity.animatedView.setVisibility(View.GONE);
    }
}
