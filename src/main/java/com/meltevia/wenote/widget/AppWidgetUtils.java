/*
 * Helpers for the home-screen widgets: tab ordering and titles for the note list widget, cleanup
 * of stored widget configs, and refreshes of every widget of a given kind. The cleanup methods
 * compare the widget IDs the system still reports against the configs held in the repositories and
 * delete configs whose widget no longer exists. The midnight refresher is a daily repeating alarm
 * aimed at NoteListAppWidgetsRefresherBroadcastReceiver. The day boundary comes from
 * getNextDayLocalDate. Installing and cancelling must build the same PendingIntent, with request
 * code 0 and the same receiver, so that the cancel matches the installed alarm.
 */
package com.meltevia.wenote.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.reminder.ReminderTimeZone;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.StickyNoteConfigRepository;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.repository.NoteRepository2;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppWidgetUtils {

    /**
     * Works on a copy, so the caller's list is left unchanged. The sort puts All tabs first and
     * Calendar tabs next; the sort is stable, so other tabs keep their order. Settings tabs are
     * then dropped, and Custom tabs with a repeated name are reduced to one.
     */
    static List<TabInfo> sortAndFilterTabs(List<TabInfo> tabs) {
        List<TabInfo> ret = new ArrayList<>(tabs);

        Collections.sort(ret, (o1, o2) -> {
            if (o1.getType() == TabInfo.Type.All) {
                return -1;
            }
            if (o2.getType() == TabInfo.Type.All) {
                return 1;
            }

            if (o1.getType() == TabInfo.Type.Calendar) {
                return -1;
            }
            if (o2.getType() == TabInfo.Type.Calendar) {
                return 1;
            }

            return 0;
        });

        Set<String> set = new HashSet<>();

        // Walking backwards lets remove(i) run without shifting entries not yet visited, and it
        // keeps the last Custom tab with a given name. For example, [All, A, B, A] becomes [All,
        // B, A]: the A at index 3 is kept and the A at index 1 is removed.
        for (int i = ret.size() - 1; i >= 0; i--) {
            TabInfo tabInfo = ret.get(i);
            if (tabInfo.getType() == TabInfo.Type.Settings) {
                ret.remove(i);
            } else if (tabInfo.getType() == TabInfo.Type.Custom) {
                String label = tabInfo.getName();
                if (set.contains(label)) {
                    ret.remove(i);
                } else {
                    set.add(label);
                }
            }
        }

        return ret;
    }

    /**
     * Only All and Calendar get fixed localized titles; every other type shows its own name.
     */
    static String getTabTitle(TabInfo.Type type, String name) {
        String ret;
        if (type == TabInfo.Type.All) {
            ret = WeNoteApplication.instance().getString(R.string.all);
        } else if (type == TabInfo.Type.Calendar) {
            ret = WeNoteApplication.instance().getString(R.string.reminder);
        } else if (type == TabInfo.Type.Settings) {
            // sortAndFilterTabs removes Settings tabs, so this branch marks the case as unexpected
            // before falling back to the name.
            AppUtils.requireTrue(false);
            ret = name;
        } else {
            ret = name;
        }
        return ret;
    }

    /**
     * Deletes note list configs whose widget ID the system no longer reports for
     * NoteListAppWidgetProvider. If no such widgets exist, the ID set is empty and every stored
     * config is deleted.
     */
    public static void cleanupUnusedNoteListConfigs() {
        WeNoteApplication application = WeNoteApplication.instance();
        ComponentName componentName = new ComponentName(application, NoteListAppWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
        int[] appWidgetIds;
        try {
            appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        } catch (RuntimeException ex) {
            Log.e("Utils", "", ex);
            AppUtils.logEvent("Utils", "cleanupUnusedNoteListConfigsBasedOnAppWidgetIdAsync", "fatal");
            return;
        }
        Set<Integer> set = new HashSet<>();
        for (int id : appWidgetIds) {
            set.add(id);
        }
        LiveData<List<NoteListConfig>> liveData = NoteListConfigRepository.INSTANCE.observeAllNoteListConfigs();
        liveData.observeForever(new Observer<List<NoteListConfig>>() {
            @Override
            public void onChanged(List<NoteListConfig> list) {
                // Removing the observer on its first delivery turns observeForever into a one-shot
                // read of the current configs.
                liveData.removeObserver(this);
                for (NoteListConfig config : list) {
                    int appWidgetId = config.getAppWidgetId();
                    if (!set.contains(appWidgetId)) {
                        NoteListConfigRepository.INSTANCE.deleteNoteListConfig(appWidgetId);
                    }
                }
            }
        });
    }

    /**
     * Same flow as cleanupUnusedNoteListConfigs, applied to sticky note widgets and their configs.
     */
    public static void cleanupUnusedStickyNoteConfigs() {
        WeNoteApplication application = WeNoteApplication.instance();
        ComponentName componentName = new ComponentName(application, StickyNoteAppWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
        int[] appWidgetIds;
        try {
            appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        } catch (RuntimeException ex) {
            Log.e("Utils", "", ex);
            AppUtils.logEvent("Utils", "cleanupUnusedStickyNoteConfigsBasedOnAppWidgetIdAsync", "fatal");
            return;
        }
        Set<Integer> set = new HashSet<>();
        for (int id : appWidgetIds) {
            set.add(id);
        }
        LiveData<List<StickyNoteConfig>> liveData = StickyNoteConfigRepository.INSTANCE.observeAllStickyNoteConfigs();
        liveData.observeForever(new Observer<List<StickyNoteConfig>>() {
            @Override
            public void onChanged(List<StickyNoteConfig> list) {
                liveData.removeObserver(this);
                for (StickyNoteConfig config : list) {
                    int appWidgetId = config.getAppWidgetId();
                    if (!set.contains(appWidgetId)) {
                        StickyNoteConfigRepository.INSTANCE.deleteStickyNoteConfig(appWidgetId);
                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. It deletes sticky note configs whose plain note no
     * longer exists, whether or not the widget itself is still placed.
     */
    public static void cleanupOrphanedStickyNoteConfigs() {
        for (StickyNoteConfig config : StickyNoteConfigRepository.INSTANCE.getAllStickyNoteConfigs()) {
            if (!NoteRepository2.INSTANCE.plainNoteExists(config.getPlainNoteId())) {
                StickyNoteConfigRepository.INSTANCE.delete(config);
            }
        }
    }

    public static int getLaunchFlags() {
        return 872448000;
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
     * receiver, so calling this again re-arms a single alarm instead of adding a second one.
     */
    public static void installMidnightRefresher() {
        Context context = WeNoteApplication.instance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NoteListAppWidgetsRefresherBroadcastReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        try {
            // The first trigger is one minute past the next local midnight. For example, at 22:30
            // the alarm fires at 00:01 and then about once a day, since inexact repeating lets the
            // system shift it.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    ReminderUtils.toEpochMillis(getNextDayLocalDate(System.currentTimeMillis())) + 60 * 1000L /* 1m */,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent);
            AppUtils.logEvent("installMidnightNoteListAppWidgetsRefresher", "success", null);
        } catch (SecurityException e) {
            Log.e("Utils", "", e);
            AppUtils.logEvent("installMidnightNoteListAppWidgetsRefresher", "fatal", e.getMessage());
        }
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE carrying every current widget ID, so the provider redraws all
     * note list widgets in one pass. The quick add and sticky note variants below follow the same
     * pattern.
     */
    public static void updateNoteListWidgets() {
        Context context = WeNoteApplication.instance();
        Intent intent = new Intent(context, NoteListAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NoteListAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void updateQuickAddWidgets() {
        Context context = WeNoteApplication.instance();
        Intent intent = new Intent(context, QuickAddAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, QuickAddAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void updateStickyNoteWidgets() {
        Context context = WeNoteApplication.instance();
        Intent intent = new Intent(context, StickyNoteAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, StickyNoteAppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
    }

    public static void cancelMidnightRefresher() {
        Context context = WeNoteApplication.instance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, NoteListAppWidgetsRefresherBroadcastReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // AlarmManager cancels any alarm whose intent matches by filterEquals, which is why the
        // intent here must be built as in installMidnightRefresher.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Redraws one widget by calling the provider directly, without a broadcast.
     */
    public static void updateNoteListWidget(int appWidgetId) {
        Context context = WeNoteApplication.instance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        NoteListAppWidgetProvider.updateAppWidget(WeNoteApplication.instance(), appWidgetManager, appWidgetId);
    }

    public static void updateStickyNoteWidget(int appWidgetId) {
        Context context = WeNoteApplication.instance();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        StickyNoteAppWidgetProvider.updateAppWidget(WeNoteApplication.instance(), appWidgetManager, appWidgetId);
    }

    /**
     * Returns the start of the day following the local date of the reference time,
     * in the configured time zone.
     *
     * @param referenceTimeInMilliseconds Reference time, expressed as the number of milliseconds since the epoch, January 1, 1970, 00:00:00.0 UTC.
     * @return the start of the next day.
     */
    public static ZonedDateTime getNextDayLocalDate(long referenceTimeInMilliseconds) {
        // Reducing to the local date first drops the time of day. atStartOfDay then handles zones
        // where midnight does not exist, and plusDays(1) moves to the following day. For example,
        // 22:30 local gives 00:00 of the next day.
        ZoneId tz = ReminderTimeZone.getZone();
        return Instant.ofEpochMilli(referenceTimeInMilliseconds).atZone(tz).toLocalDate().atStartOfDay(tz).plusDays(1L);
    }
}
