/*
 * Listens for the end of an animation and then sets the configure activity's hideableView to GONE,
 * unless the listener was built with keepVisible set to true.
 */
package com.meltevia.wenote.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideOnAnimationEndListener extends AnimatorListenerAdapter
{
    final StickyNoteAppWidgetConfigureFragmentActivity activity;
    final boolean keepVisible;

    HideOnAnimationEndListener(StickyNoteAppWidgetConfigureFragmentActivity activity,
                               boolean keepVisible)
    {
        this.activity = activity;
        this.keepVisible = keepVisible;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // keepVisible is final, so each listener either always hides the view at the end or never
        // does.
        if (keepVisible) {
            return;
        }

        super.onAnimationEnd(animation);
        activity.hideableView.setVisibility(View.GONE);
    }
}
