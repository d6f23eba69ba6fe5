package com.meltevia.wenote;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Writes the settings held in WeNoteOptions back to the preferences whenever a screen of the app
 * is paused, so a theme, sort order, layout or shop flag set while it was shown outlives the
 * process.
 */
class OptionsSaver implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityPaused(Activity activity) {
        WeNoteOptions.INSTANCE.save();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
