package com.meltevia.wenote.launch;

import android.app.Activity;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.trash.TrashWorkScheduler;

/**
 * Records an app launch from the launcher activity.
 */
public class AppLaunchTracker {
    private AppLaunchTracker() {
    }

    public static void track(Activity activity) {
        // The lunar calendar default is read only while no first launch is stored.
        WeNoteOptions.initShowLunarCalendar();
        WeNoteOptions.initFirstLaunchTimestamp();
        WeNoteOptions.incrementAppLaunchedCount();
        WeNoteOptions.setLoaded(true);
        // Old trash is purged by a worker; scheduling again keeps the one queued run.
        TrashWorkScheduler.scheduleCleanupWork();
    }
}
