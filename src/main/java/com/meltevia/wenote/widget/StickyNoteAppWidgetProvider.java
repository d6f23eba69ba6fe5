/*
 * Draws one sticky note widget per id. On update, the widget's StickyNoteConfig and then its note
 * are loaded on the IO executor and turned into RemoteViews. The layout holds two variants, with
 * and without a title bar, and the config decides which one is visible and which view ids get the
 * title, body, background and clicks. A missing or trashed note shows an empty title and a
 * not-found message. Deleting widgets removes their configs in the background.
 */
package com.meltevia.wenote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.graphics.ColorUtils;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.StickyNoteConfigRepository;

/**
 * Home-screen widget showing one note, as its StickyNoteConfig says: with or without a title bar,
 * and with the chosen transparency. Tapping it opens the note.
 */
public class StickyNoteAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removal is only queued here, so onDeleted returns before the configs are gone.
        AppUtils.getIoExecutor().execute(() -> {
            for (int appWidgetId : appWidgetIds) {
                StickyNoteConfigRepository.INSTANCE.deleteStickyNoteConfig(appWidgetId);
            }
        });
    }

    /**
     * Reads the config and the note off the main thread, then draws. A widget without a config yet
     * (still being configured) is left alone.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        final Context appContext = context.getApplicationContext();
        AppUtils.getIoExecutor().execute(() -> {
            StickyNoteConfig config = StickyNoteConfigRepository.INSTANCE.getStickyNoteConfig(appWidgetId);
            if (config == null) {
                return;
            }
            // The note is looked up by the id stored in the config; buildRemoteViews handles a
            // null result.
            Note note = NoteRepository2.INSTANCE.getNoteById(config.getPlainNoteId());
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(appContext, appWidgetId, config, note));
        });
    }

    static RemoteViews buildRemoteViews(Context context, int appWidgetId, StickyNoteConfig config, Note note) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sticky_note_widget_light);
        boolean titleBar = config.isShowTitleBar();
        // Exactly one of the two root layouts is visible. For example, with the title bar on,
        // layout is GONE and layout_with_title_bar is VISIBLE, and the _tb ids below are the ones
        // that get drawn.
        views.setViewVisibility(R.id.layout, titleBar ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.layout_with_title_bar, titleBar ? View.VISIBLE : View.GONE);
        int titleId = titleBar ? R.id.title_text_view_tb : R.id.title_text_view;
        int bodyId = titleBar ? R.id.body_text_view_tb : R.id.body_text_view;
        int rootId = titleBar ? R.id.layout_with_title_bar : R.id.layout;

        // Returns before any colour or click intent is set, so such a widget shows the message but
        // has no tap handlers.
        if (note == null || note.getPlainNote().isTrashed()) {
            views.setTextViewText(titleId, "");
            views.setTextViewText(bodyId, context.getString(R.string.cannot_find_template, ""));
            return views;
        }

        PlainNote plainNote = note.getPlainNote();
        views.setTextViewText(titleId, plainNote.getTitle());
        // A locked note shows only its title.
        views.setTextViewText(bodyId, plainNote.isLocked() ? "\ud83d\udd12\ufe0e" : plainNote.getPlainBody());
        // setAlphaComponent keeps the note colour's RGB and swaps in the config's alpha (0 to
        // 255); for example, alpha 128 draws the colour about half transparent.
        views.setInt(rootId, "setBackgroundColor", ColorUtils.setAlphaComponent(plainNote.getColor(), config.getAlpha()));

        Intent open = new Intent(context, NewNoteChecklistLauncherFragmentActivity.class);
        open.putExtra("INTENT_EXTRA_ID", plainNote.getId());
        open.setFlags(AppWidgetUtils.getLaunchFlags());
        // Using appWidgetId as the request code keeps each widget's PendingIntent separate. With
        // one shared code, FLAG_UPDATE_CURRENT would let the last widget drawn overwrite the
        // extras of all the others.
        views.setOnClickPendingIntent(rootId, PendingIntent.getActivity(
                context, appWidgetId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The title bar's button picks another note for this widget.
        Intent configure = new Intent(context, StickyNoteAppWidgetConfigureFragmentActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configure.setFlags(AppWidgetUtils.getLaunchFlags());
        // The button lives only in the title-bar layout, so it is hidden either by the config flag
        // or by that whole layout being gone.
        views.setViewVisibility(R.id.control_image_button_tb, config.isShowControlButton() ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.control_image_button_tb, PendingIntent.getActivity(
                context, appWidgetId, configure, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

}
