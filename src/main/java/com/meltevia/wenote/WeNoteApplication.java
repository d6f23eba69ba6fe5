package com.meltevia.wenote;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.meltevia.wenote.recording.RecordingUtils;

/**
 * The application. Every part of the app reaches the context and the default shared
 * preferences through it.
 */
public class WeNoteApplication extends Application implements Configuration.Provider {
    private static WeNoteApplication me;

    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        me = this;
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        registerActivityLifecycleCallbacks(new OptionsSaver());
        // The code reaches WorkManager through getInstance() without a context, which only works
        // once it is initialized; this initializes it with getWorkManagerConfiguration().
        WorkManager.getInstance(this);
        // Recording files that no note holds any more are deleted by a worker; it declines while
        // the app's screens run (WeNoteOptions.isLoaded/isDirty), so a fresh process does it.
        RecordingUtils.scheduleOrphanCleanup();
    }

    public static WeNoteApplication instance() {
        return me;
    }

    public static WeNoteApplication getInstance() {
        return me;
    }

    public static Context getAppContext() {
        return me;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    // WorkManager has no auto-init provider here, so the application hands it its configuration.
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
