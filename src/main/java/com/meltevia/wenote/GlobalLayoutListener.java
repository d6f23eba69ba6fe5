package com.meltevia.wenote;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs the callback after the next layout of the view, once: the listener removes itself first.
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View view;
    private final AppUtils.Callback callback;

    GlobalLayoutListener(View view, AppUtils.Callback callback) {
        this.view = view;
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        callback.call();
    }
}
