/*
 * Drives the quick-add home-screen widget: draws it in the current Main theme, makes each button
 * broadcast a custom action back to this provider, and opens the matching screen when that
 * broadcast arrives. onUpdate redraws each widget fully and then sets button visibility by width.
 * An options change reruns only the width step, while the APPWIDGET_UPDATE_OPTIONS broadcast also
 * triggers a full redraw of all instances. Launch intents all use AppWidgetUtils.getLaunchFlags.
 */
package com.meltevia.wenote.widget;

import androidx.appcompat.view.ContextThemeWrapper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.ui.ThemeHelper;

public class QuickAddAppWidgetProvider extends AppWidgetProvider {
  /**
   * Any Throwable from the update is logged and swallowed, so one failing widget does not stop the
   * loop in onUpdate from reaching the rest.
   */
  private static void updateWidgetSafely(
      AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews) {
    try {
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    } catch (Throwable throwable) {
      Log.e("QuickAddAppWidgetProvider", "", throwable);
    }
  }

  private void updateWidgetViews(
      Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // The widget is drawn outside the app's activities, so colours and layout are resolved from an
    // explicit wrapper around the current Main theme.
    ContextThemeWrapper themedContext =
        new ContextThemeWrapper(context, ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
    TypedValue typedValue = new TypedValue();
    themedContext.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
    // With resolveRefs true, a colour attribute resolves to its final ARGB value in data, which is
    // painted as the root background.
    int primaryColor = typedValue.data;

    RemoteViews remoteViews =
        new RemoteViews("com.meltevia.wenote", getLayoutResourceId(themedContext));
    remoteViews.setInt(R.id.relative_layout, "setBackgroundColor", primaryColor);
    Intent intent;

    /* Add note button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    // All seven PendingIntents use request code 0 and target this provider; intent matching
    // compares actions, so each distinct action yields its own PendingIntent instead of
    // FLAG_UPDATE_CURRENT overwriting the previous one.
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.NEW_NOTE_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.add_note_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Add checklist button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.NEW_CHECKLIST_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.add_checklist_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Take photo button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.TAKE_PHOTO_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.camera_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Drawing button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.DRAWING_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.drawing_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Recording */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.RECORDING_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.recording_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Add button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.ADD_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.add_image_button,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    /* Launch button */
    intent = new Intent(themedContext, QuickAddAppWidgetProvider.class);
    // The title text acts as the button that opens the main screen; updateWidgetSize shows it only
    // in the compact layout.
    intent.setAction("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.LAUNCH_ACTION");
    remoteViews.setOnClickPendingIntent(
        R.id.title_text_view,
        PendingIntent.getBroadcast(themedContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    // A full update replaces the whole widget, including any visibility set earlier, which is why
    // onUpdate runs updateWidgetSize after this.
    updateWidgetSafely(appWidgetManager, appWidgetId, remoteViews);
  }

  /**
   * Wraps the context in the Main theme itself because updateWidgetSize passes an unthemed
   * context.
   */
  private int getLayoutResourceId(Context context) {
    ContextThemeWrapper themedContext =
        new ContextThemeWrapper(context, ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
    TypedValue typedValue = new TypedValue();
    themedContext.getTheme().resolveAttribute(R.attr.quickAddWidget, typedValue, true);

    return typedValue.resourceId;
  }

  /**
   * Starts the editor with a new unsaved text note: the given label (null from the widget), the
   * current colour index and custom colour, creation time now and no reminder.
   */
  public static void launchNewNote(Context context, String label) {
    Intent intent = new Intent(context, NewNoteChecklistLauncherFragmentActivity.class);
    Note note = new Note();

    PlainNote plainNote = note.getPlainNote();
    plainNote.setLabel(label);
    plainNote.setType(PlainNote.Type.Text);
    plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
    plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
    plainNote.setCreatedTimestamp(System.currentTimeMillis());

    ReminderUtils.clearReminder(note);

    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    intent.putExtra("INTENT_EXTRA_NOTE", note);

    context.startActivity(intent);
  }

  /**
   * Only the label travels as an extra; RecordingLauncherFragmentActivity passes all its extras on
   * as the fragment's arguments.
   */
  public static void launchRecording(Context context, String label) {
    Intent intent = new Intent(context, RecordingLauncherFragmentActivity.class);
    intent.putExtra("INTENT_EXTRA_LABEL", label);

    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    context.startActivity(intent);
  }

  /**
   * As in launchRecording, the label is the only extra.
   */
  public static void launchTakePhoto(Context context, String label) {
    Intent intent = new Intent(context, TakePhotoLauncherFragmentActivity.class);
    intent.putExtra("INTENT_EXTRA_LABEL", label);

    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    context.startActivity(intent);
  }

  @Override
  public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    // Only the visibility pass runs here, and the new options are passed so updateWidgetSize need
    // not fetch them.
    updateWidgetSize(context, appWidgetManager, appWidgetId, newOptions);
  }

  @SuppressLint("NewApi")
  @Override
  public void onReceive(Context context, Intent intent) {
    // Widget buttons send the custom actions set in updateWidgetViews, and widget clicks always
    // pass a null label.
    String action = intent.getAction();

    if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.NEW_NOTE_ACTION")) {
      launchNewNote(context, null);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.NEW_CHECKLIST_ACTION")) {
      launchNewChecklist(context, null);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.TAKE_PHOTO_ACTION")) {
      launchTakePhoto(context, null);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.DRAWING_ACTION")) {
      launchDrawing(context, null);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.RECORDING_ACTION")) {
      launchRecording(context, null);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.ADD_ACTION")) {
      launchQuickAddDialog(context);
    } else if (action.equals("com.meltevia.wenote.widget.QuickAddAppWidgetProvider.LAUNCH_ACTION")) {
      launchMainActivity(context);
    } else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {
      // Redraws every instance fully; super.onReceive below then also routes this action to
      // onAppWidgetOptionsChanged for the width pass.
      updateAllWidgets(context, intent);
    }

    // Called for every action, so framework broadcasts such as APPWIDGET_UPDATE still reach
    // onUpdate and the other callbacks.
    super.onReceive(context, intent);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Each widget gets its themed views and click targets first, then its size-dependent
    // visibility on top of them.
    for (int appWidgetId : appWidgetIds) {
      updateWidgetViews(context, appWidgetManager, appWidgetId);
      updateWidgetSize(context, appWidgetManager, appWidgetId, null);
    }

    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * Same as launchNewNote except that the note type is Checklist.
   */
  public static void launchNewChecklist(Context context, String label) {
    Intent intent = new Intent(context, NewNoteChecklistLauncherFragmentActivity.class);
    Note note = new Note();

    PlainNote plainNote = note.getPlainNote();
    plainNote.setLabel(label);
    plainNote.setType(PlainNote.Type.Checklist);
    plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
    plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
    plainNote.setCreatedTimestamp(System.currentTimeMillis());

    ReminderUtils.clearReminder(note);

    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    intent.putExtra("INTENT_EXTRA_NOTE", note);

    context.startActivity(intent);
  }

  private void launchMainActivity(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    context.startActivity(intent);
  }

  public static void launchDrawing(Context context, String label) {
    Intent intent = new Intent(context, DrawingLauncherFragmentActivity.class);

    // Uses the INTENT_EXTRA_LABEL key that DrawingLauncherFragment reads from its arguments.
    intent.putExtra("INTENT_EXTRA_LABEL", label);
    intent.setFlags(AppWidgetUtils.getLaunchFlags());

    context.startActivity(intent);
  }

  private void launchQuickAddDialog(Context context) {
    Intent intent = new Intent(context, QuickAddLauncherFragmentActivity.class);
    // The cast selects the String overload of putExtra, so the dialog is created with a null
    // label.
    intent.putExtra("INTENT_EXTRA_LABEL", (String) null);

    intent.setFlags(AppWidgetUtils.getLaunchFlags());
    context.startActivity(intent);
  }

  @SuppressLint("NewApi")
  private void updateWidgetSize(
      Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
    // Widget size options exist only from Jelly Bean on; older systems keep the layout's default
    // visibility.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      return;
    }

    int minWidth;

    // onUpdate passes null, so the stored options are fetched here. The minimum width is in dp,
    // and a missing value reads as 0, which gives 0 cells and the compact layout.
    if (options == null) {
      options = appWidgetManager.getAppWidgetOptions(appWidgetId);
      minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    } else {
      minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    int numCells = cellsForWidth(minWidth);

    RemoteViews remoteViews =
        new RemoteViews("com.meltevia.wenote", getLayoutResourceId(context));

    // Three or more cells show the five direct buttons and hide the title and the single add
    // button; narrower widgets show only those two. For example, 180 dp gives (180 + 30) / 70 = 3
    // cells and the wide layout, while 140 dp gives 170 / 70 = 2.
    if (numCells >= 3) {
      remoteViews.setViewVisibility(R.id.add_note_image_button, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.add_checklist_image_button, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.camera_image_button, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.drawing_image_button, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.recording_image_button, View.VISIBLE);

      remoteViews.setViewVisibility(R.id.title_text_view, View.GONE);
      remoteViews.setViewVisibility(R.id.add_image_button, View.GONE);
    } else {
      remoteViews.setViewVisibility(R.id.add_note_image_button, View.GONE);
      remoteViews.setViewVisibility(R.id.add_checklist_image_button, View.GONE);
      remoteViews.setViewVisibility(R.id.camera_image_button, View.GONE);
      remoteViews.setViewVisibility(R.id.drawing_image_button, View.GONE);
      remoteViews.setViewVisibility(R.id.recording_image_button, View.GONE);

      remoteViews.setViewVisibility(R.id.title_text_view, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.add_image_button, View.VISIBLE);
    }

    // A partial update keeps the views and click targets set by updateWidgetViews.
    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
  }

  /**
   * Converts a dp width to cells by inverting 70 × cells − 30 from API 14 on and 74 × cells − 2
   * before it; integer division drops partial cells, so 250 dp gives 280 / 70 = 4.
   */
  private int cellsForWidth(int width) {
    if (Build.VERSION.SDK_INT < 14) {
      return (width + 2) / 74;
    }

    return (width + 30) / 70;
  }

  /**
   * Finds every placed instance of this provider and runs the full onUpdate pass on each one.
   */
  private void updateAllWidgets(Context context, Intent intent) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    onUpdate(
        context,
        appWidgetManager,
        appWidgetManager.getAppWidgetIds(
            new ComponentName(context, QuickAddAppWidgetProvider.class.getName())));
  }
}
