package com.meltevia.wenote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.RemoteViews;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.repository.NoteListConfigRepository;

/**
 * Home-screen widget listing the notes of one tab, as its NoteListConfig says. The rows come from
 * NoteListAppWidgetRemoteViewsService. The widget is a purchase (Feature.NoteList): until it is
 * unlocked the widget only offers the shop.
 */
public class NoteListAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // The first note list widget starts the daily refresh that moves the reminder times on.
        AppWidgetUtils.installMidnightRefresher();
    }

    @Override
    public void onDisabled(Context context) {
        AppWidgetUtils.cancelMidnightRefresher();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppUtils.getIoExecutor().execute(() -> {
            for (int appWidgetId : appWidgetIds) {
                NoteListConfigRepository.INSTANCE.deleteNoteListConfig(appWidgetId);
            }
        });
    }

    /**
     * Reads the widget's config off the main thread, then redraws the frame and asks the list to
     * reload its rows. A widget without a config yet (still being configured) is left alone.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final Context appContext = context.getApplicationContext();
        AppUtils.getIoExecutor().execute(() -> {
            NoteListConfig config = NoteListConfigRepository.INSTANCE.getNoteListConfig(appWidgetId);
            if (config == null) {
                return;
            }
            RemoteViews views = buildRemoteViews(appContext, appWidgetId, config);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
        });
    }

    static RemoteViews buildRemoteViews(Context context, int appWidgetId, NoteListConfig config) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_list_app_widget);
        views.setTextViewText(R.id.title_text_view,
                AppWidgetUtils.getTabTitle(config.getType(), config.getName()));

        if (!ShopUtils.isUnlocked(Feature.NoteList)) {
            views.setViewVisibility(R.id.list_view, View.GONE);
            views.setViewVisibility(R.id.empty_view, View.GONE);
            views.setViewVisibility(R.id.locked_text_view, View.VISIBLE);
            Intent shopIntent = new Intent(context, ShopLauncherFragmentActivity.class);
            shopIntent.putExtra("INTENT_EXTRA_SHOP", (Parcelable) Shop.NoteList);
            shopIntent.setFlags(AppWidgetUtils.getLaunchFlags());
            views.setOnClickPendingIntent(R.id.locked_text_view, PendingIntent.getActivity(
                    context, appWidgetId, shopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return views;
        }
        views.setViewVisibility(R.id.locked_text_view, View.GONE);
        views.setViewVisibility(R.id.list_view, View.VISIBLE);

        // The rows: one service intent per widget, told apart by its data URI.
        Intent serviceIntent = new Intent(context, NoteListAppWidgetRemoteViewsService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.list_view, serviceIntent);
        views.setEmptyView(R.id.list_view, R.id.empty_view);

        // A row click fills in its note (INTENT_EXTRA_NOTE) and opens it.
        Intent openNote = new Intent(context, NewNoteChecklistLauncherFragmentActivity.class);
        openNote.setFlags(AppWidgetUtils.getLaunchFlags());
        views.setPendingIntentTemplate(R.id.list_view, PendingIntent.getActivity(
                context, appWidgetId, openNote, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        // By name: the sort screen is reached only through this intent.
        Intent sortIntent = new Intent().setClassName(context, "com.meltevia.wenote.widget.SortLauncherFragmentActivity");
        sortIntent.putExtra("INTENT_EXTRA_SELECTED_SORT_INFO", (Parcelable) config.getSortInfo());
        sortIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sortIntent.setFlags(AppWidgetUtils.getLaunchFlags());
        views.setOnClickPendingIntent(R.id.sort_image_button, PendingIntent.getActivity(
                context, appWidgetId, sortIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // A new note from a custom tab's widget goes into that tab.
        Intent addIntent = new Intent(context, NoteListAppWidgetProvider.class);
        addIntent.setAction(ACTION_NEW_NOTE);
        addIntent.putExtra("INTENT_EXTRA_LABEL",
                config.getType() == TabInfo.Type.Custom ? config.getName() : null);
        views.setOnClickPendingIntent(R.id.add_note_image_button, PendingIntent.getBroadcast(
                context, appWidgetId, addIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    static final String ACTION_NEW_NOTE = "com.meltevia.wenote.widget.NoteListAppWidgetProvider.NEW_NOTE_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NEW_NOTE.equals(intent.getAction())) {
            QuickAddAppWidgetProvider.launchNewNote(context, intent.getStringExtra("INTENT_EXTRA_LABEL"));
            return;
        }
        super.onReceive(context, intent);
    }

}
