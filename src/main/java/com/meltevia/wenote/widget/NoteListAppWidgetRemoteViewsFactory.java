/*
 * Builds the rows of a note-list home screen widget. onDataSetChanged reloads the widget's
 * NoteListConfig by widget id and records the load time. It then fetches notes for the configured
 * tab type (all, calendar or one label) and sorts them. getCount, getViewAt and getItemId read
 * that shared list and config, so onDataSetChanged must run before any row is built. Each row
 * shows title, body, attachment collage, lock icon, colors, opacity, strike-through, reminder time
 * and label. It also carries a fill-in intent holding the note and widget id.
 */
package com.meltevia.wenote.widget;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.ColorUtils;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.attachment.CollageView;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

class NoteListAppWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
  private final List<Note> notes = new ArrayList<>();
  private final Context context;
  /**
   * Taken from the service intent; it is INVALID_APPWIDGET_ID when the extra is absent.
   */
  private final int appWidgetId;
  /**
   * One timestamp per load serves both as the calendar query time and as the reminder cutoff, so
   * every row of a load agrees.
   */
  private long loadedAt;
  private NoteListConfig noteListConfig;

  NoteListAppWidgetRemoteViewsFactory(Context context, Intent intent) {
    this.context = context;

    appWidgetId =
        intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
  }

  /**
   * Resolves a layout attribute from the current main theme; a font other than SlabSerif must be
   * NotoSans or requireTrue fails.
   */
  private int getRowLayoutId() {
    int style = ThemeHelper.getCurrentThemeStyle(ThemeType.Main);
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, style);

    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = themedContext.getTheme();
    FontType fontType = noteListConfig.getFontType();

    if (fontType == FontType.SlabSerif) {
      theme.resolveAttribute(R.attr.noteListWidgetRowLayout, typedValue, true);
      return typedValue.resourceId;
    } else {
      AppUtils.requireTrue(fontType == FontType.NotoSans);
      theme.resolveAttribute(R.attr.noteListWidgetRowLayoutNotoSans, typedValue, true);
      return typedValue.resourceId;
    }
  }

  @Override
  public void onCreate() {}

  @Override
  public void onDataSetChanged() {
    // Re-read on every refresh so that settings saved after configuration take effect.
    noteListConfig = NoteListConfigRepository.INSTANCE.getNoteListConfig(appWidgetId);
    loadedAt = System.currentTimeMillis();

    // Cleared first so a refresh replaces the list rather than appending duplicates.
    notes.clear();

    TabInfo.Type type = noteListConfig.getType();
    String name = noteListConfig.getName();
    if (type == TabInfo.Type.All) {
      notes.addAll(NoteRepository2.INSTANCE.getArchivedNotes());
    } else if (type == TabInfo.Type.Calendar) {
      notes.addAll(NoteRepository2.INSTANCE.getNotesInTabSync(loadedAt));
    } else {
      // Any type other than All or Calendar must be a Custom tab that names a non-blank label.
      AppUtils.requireTrue(type == TabInfo.Type.Custom);
      AppUtils.requireTrue(!AppUtils.isBlank(name));
      notes.addAll(NoteRepository2.INSTANCE.getNotesByLabel(name));
    }

    // The list is sorted after loading, so positions follow the configured sort, not the
    // repository order.
    AppUtils.sortNotes(notes, noteListConfig.getSortInfo());
  }

  @Override
  public void onDestroy() {}

  @Override
  public int getCount() {
    return notes.size();
  }

  @Override
  public RemoteViews getViewAt(int position) {
    // The row layout depends on the font, so it is resolved per row from the current config.
    RemoteViews rowView = new RemoteViews(context.getPackageName(), getRowLayoutId());
    // A position past the end returns the unfilled row instead of throwing.
    if (position >= notes.size()) {
      return rowView;
    }

    Note note = notes.get(position);

    Intent extraIntent = new Intent();
    extraIntent.putExtra("INTENT_EXTRA_NOTE", note);
    extraIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

    // The widget's pending intent template is merged with this intent when the row's click_me view
    // is tapped.
    rowView.setOnClickFillInIntent(R.id.click_me, extraIntent);

    Layout layout = noteListConfig.getLayout();
    TabInfo.Type type = noteListConfig.getType();

    int listViewRow = noteListConfig.getListViewRow();
    int alpha = noteListConfig.getAlpha();
    int visibleAttachmentCount = noteListConfig.getVisibleAttachmentCount();
    AppUtils.requireTrue(layout == Layout.CompactList || layout == Layout.List);

    PlainNote plainNote = note.getPlainNote();
    String title = plainNote.getTitle();
    String body = plainNote.getPlainBody();
    int color = plainNote.getColor();
    boolean checked = plainNote.isChecked();
    PlainNote.Type noteType = plainNote.getType();
    boolean locked = plainNote.isLocked();
    long reminderActiveTimestamp = plainNote.getReminderActiveTimestamp();
    String label = plainNote.getLabel();

    boolean titleVisible = false;
    List attachments = note.getAttachments();

    // When ThemeHelper.isNoColor is false for the count, attachments are cut to that many. For
    // example, 5 attachments with a count of 3 keep the first 3.
    if (!ThemeHelper.isNoColor(visibleAttachmentCount)) {
      int numVisibleAttachments = Math.min(attachments.size(), visibleAttachmentCount);
      attachments = attachments.subList(0, numVisibleAttachments);
    }

    int secondaryTextColor = ThemeHelper.getSecondaryTextColor(color);

    // Checked notes draw both title and body in the secondary color.
    int titleTextColor =
        checked ? secondaryTextColor : ThemeHelper.getPrimaryTextColor(color);
    int bodyTextColor =
        checked ? secondaryTextColor : ThemeHelper.getPrimaryTextColor(color);

    // titleVisible feeds the CompactList rule below, which hides the body when a title exists.
    if (AppUtils.isBlank(title)) {
      rowView.setViewVisibility(R.id.title_text_view, View.GONE);
    } else {
      titleVisible = true;
      rowView.setViewVisibility(R.id.title_text_view, View.VISIBLE);
      rowView.setTextViewText(R.id.title_text_view, title);
    }

    // A locked note shows only the lock icon and title, with its collage and body hidden.
    if (locked) {
      rowView.setImageViewResource(R.id.locked_image_view, ThemeHelper.getLockIcon(color));
      rowView.setViewVisibility(R.id.locked_image_view, View.VISIBLE);

      rowView.setViewVisibility(R.id.collage_view_linear_layout, View.GONE);
      rowView.setViewVisibility(R.id.body_text_view, View.GONE);
    } else {
      rowView.setViewVisibility(R.id.locked_image_view, View.GONE);

      // The collage is drawn only in the List layout and only when attachments remain after the
      // cut.
      if (!attachments.isEmpty() && layout != Layout.CompactList) {
        rowView.setViewVisibility(R.id.collage_view_linear_layout, View.VISIBLE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        CollageView.populate(
            context,
            appWidgetManager,
            rowView,
            appWidgetId,
            R.id.collage_view_linear_layout,
            attachments);
      } else {
        rowView.setViewVisibility(R.id.collage_view_linear_layout, View.GONE);
      }

      if (AppUtils.isBlank(body)) {
        rowView.setViewVisibility(R.id.body_text_view, View.GONE);
      } else {
        // The compact list shows only the title when there is one.
        if (layout == Layout.CompactList && titleVisible) {
          rowView.setViewVisibility(R.id.body_text_view, View.GONE);
        } else {
          // CompactList forces a single line. List allows multiple lines, capped at listViewRow,
          // or unlimited when ThemeHelper.isNoneValue is true for it.
          if (layout == Layout.CompactList) {
            rowView.setBoolean(R.id.body_text_view, "setSingleLine", true);
          } else {
            rowView.setBoolean(R.id.body_text_view, "setSingleLine", false);
            if (ThemeHelper.isNoneValue(listViewRow)) {
              rowView.setInt(R.id.body_text_view, "setMaxLines", Integer.MAX_VALUE);
            } else {
              rowView.setInt(R.id.body_text_view, "setMaxLines", listViewRow);
            }
          }

          rowView.setViewVisibility(R.id.body_text_view, View.VISIBLE);
          // The single-line rich text is used whenever only one line can show: always in
          // CompactList, and in List when the row limit is 1.
          if (layout == Layout.CompactList || (layout == Layout.List && listViewRow == 1)) {
            rowView.setTextViewText(
                R.id.body_text_view, plainNote.getPlainBodyAsRichTextForSingleLine(context));
          } else {
            rowView.setTextViewText(
                R.id.body_text_view, plainNote.getPlainBodyAsRichText(context));
          }
        }
      }
    }

    // At full alpha the color is set as given along with the theme's card selector. Otherwise an
    // opaque color gets the configured alpha, for example 0xFFFF0000 at 128 becomes 0x80FF0000,
    // and the card background is removed.
    if (ThemeHelper.isFullAlpha(alpha)) {
      rowView.setInt(R.id.note_color_linear_layout, "setBackgroundColor", color);
      rowView.setInt(R.id.card_view, "setBackgroundResource", getCardSelectorId(context));
    } else {
      rowView.setInt(
          R.id.note_color_linear_layout,
          "setBackgroundColor",
          ThemeHelper.isOpaque(color) ? ColorUtils.setAlphaComponent(color, alpha) : color);
      rowView.setInt(R.id.card_view, "setBackgroundResource", 0);
    }

    // setTextViewTextSize needs API 16; older devices keep the layout's text sizes.
    if (Build.VERSION.SDK_INT >= 16) {
      rowView.setTextViewTextSize(
          R.id.title_text_view,
          TypedValue.COMPLEX_UNIT_SP,
          ThemeHelper.toCaptionSizeSp(noteListConfig.getTextSize()));
      rowView.setTextViewTextSize(
          R.id.body_text_view,
          TypedValue.COMPLEX_UNIT_SP,
          ThemeHelper.toTextSizeSp(noteListConfig.getTextSize()));
    }

    // setPaintFlags replaces every flag, so ANTI_ALIAS_FLAG is repeated each time. A checked note
    // strikes its title, and strikes its body too unless it is a checklist.
    if (checked) {
      rowView.setInt(
          R.id.title_text_view, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
      if (noteType == PlainNote.Type.Checklist) {
        rowView.setInt(R.id.body_text_view, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
      } else {
        rowView.setInt(
            R.id.body_text_view,
            "setPaintFlags",
            Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
      }
    } else {
      rowView.setInt(R.id.title_text_view, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
      rowView.setInt(R.id.body_text_view, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
    }

    rowView.setTextColor(R.id.title_text_view, titleTextColor);
    rowView.setTextColor(R.id.body_text_view, bodyTextColor);

    // A reminder is shown only when its time is not before this load's timestamp.
    boolean showReminderTime = ReminderUtils.isNotBefore(reminderActiveTimestamp, loadedAt);
    if (showReminderTime) {
      rowView.setTextViewText(
          R.id.reminder_timestamp_text_view,
          AppUtils.formatRelativeDate(reminderActiveTimestamp, true, true,
              false));
      rowView.setTextColor(R.id.reminder_timestamp_text_view, secondaryTextColor);
      rowView.setViewVisibility(R.id.reminder_timestamp_text_view, View.VISIBLE);
    } else {
      rowView.setViewVisibility(R.id.reminder_timestamp_text_view, View.GONE);
    }

    // Labels appear only in All and Calendar tabs with the List layout. A Custom tab loads notes
    // by a single label, so showing it there would repeat it on every row.
    boolean showLabel = !AppUtils.isBlank(label)
        && (type == TabInfo.Type.All || type == TabInfo.Type.Calendar)
        && layout == Layout.List;
    if (showLabel) {
      rowView.setTextViewText(R.id.label_text_view, label);
      rowView.setTextColor(R.id.label_text_view, secondaryTextColor);
      rowView.setViewVisibility(R.id.label_text_view, View.VISIBLE);
    } else {
      rowView.setViewVisibility(R.id.label_text_view, View.GONE);
    }

    // The bottom bar is collapsed when neither the reminder nor the label is showing.
    if (!showLabel && !showReminderTime) {
      rowView.setViewVisibility(R.id.bottom_relative_layout, View.GONE);
    } else {
      rowView.setViewVisibility(R.id.bottom_relative_layout, View.VISIBLE);
    }

    return rowView;
  }

  @Override
  public RemoteViews getLoadingView() {
    // Returning null lets the widget host use its default loading view.
    return null;
  }

  @Override
  public int getViewTypeCount() {
    // The widget host may use up to four distinct row layouts from this factory.
    return 4;
  }

  /**
   * Returns the note's id for stable ids. An out-of-range position is logged and yields -1.
   */
  @Override
  public long getItemId(int position) {
    if (position >= 0 && position < notes.size()) {
      return notes.get(position).getPlainNote().getId();
    }

    AppUtils.logEvent(
        "NoteListAppWidgetRemoteViewsFactory", "getItemId", "fatal");
    return -1;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  /**
   * The card background comes from the current main theme, resolved again for each row.
   */
  private static int getCardSelectorId(Context context) {
    int style = ThemeHelper.getCurrentThemeStyle(ThemeType.Main);
    ContextThemeWrapper themedContext = new ContextThemeWrapper(context, style);

    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = themedContext.getTheme();
    theme.resolveAttribute(R.attr.noteListWidgetCardSelector, typedValue, true);
    return typedValue.resourceId;
  }
}
