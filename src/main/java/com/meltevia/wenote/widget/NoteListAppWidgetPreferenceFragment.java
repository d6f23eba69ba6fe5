/*
 * Edits the look of a note-list widget: opacity, text size, font, layout, body row count and
 * visible attachment count. The NoteListConfig passed in the arguments is the shared state.
 * onCreate copies it into the preferences, and onLayoutChanged writes the dialog's layout choice
 * straight into it. buildNoteListConfig copies the other preference values back and returns that
 * same object. PreferenceFragmentCompat's onCreate calls onCreatePreferences, so the screen is
 * inflated by super.onCreate before the key lookups that follow it.
 */
package com.meltevia.wenote.widget;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SeekBarPreference;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.R;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.ui.TextSize;

public class NoteListAppWidgetPreferenceFragment extends PreferenceFragmentCompat
    implements NoteLayoutHost {
  private ListPreference fontTypePreference;
  private ListPreference textSizePreference;
  private SeekBarPreference alphaPreference;
  private Preference layoutPreference;
  private ListPreference listViewRowPreference;
  private ListPreference visibleAttachmentCountPreference;

  private NoteListConfig noteListConfig;

  /**
   * Inverts the percent back to an alpha. For example, 25% gives (100 - 25) * 255 / 100 = 191.25,
   * which becomes 191. Values snap to whole percents, so a stored alpha of 200 (seek 55, 21%)
   * comes back as 201.
   */
  private int getAlphaFromPercent() {
    double alphaPercent = getAlphaPercent();
    return Math.min(255, Math.max(0, (int) ((100.0 - alphaPercent) * 255.0 / 100.0)));
  }

  /**
   * The seek bar holds 255 - alpha, read here as a transparency percent clamped to 0..100. For
   * example, a seek value of 64 gives (int) 25.09 = 25.
   */
  private int getAlphaPercent() {
    double alpha = alphaPreference.getValue();
    return Math.min(100, Math.max(0, (int) (alpha / 255.0 * 100.0)));
  }

  private void setupAlphaPreference() {
    alphaPreference.setUpdatesContinuously(true);
    alphaPreference.setOnPreferenceChangeListener((preference, newValue) -> {
      // The change listener runs before the preference stores newValue, so the summary is
      // refreshed in a posted task that reads the stored value.
      getListView().post(() -> updateAlphaSummary());
      return true;
    });

    // The slider measures transparency, so an alpha of 255 (opaque) puts it at 0.
    alphaPreference.setValue(255 - noteListConfig.getAlpha());
    updateAlphaSummary();
  }

  private void updateFontTypeSummary() {
    // The enum name is the list value, and buildNoteListConfig parses it back with
    // FontType.valueOf, so the XML entry values must equal the enum names.
    fontTypePreference.setValue(noteListConfig.getFontType().name());
  }

  private void updateListViewRowSummary() {
    // Stored as a decimal string so that Integer.parseInt in buildNoteListConfig can read it back.
    this.listViewRowPreference.setValue(Integer.toString(noteListConfig.getListViewRow()));
  }

  private void updateTextSizeSummary() {
    textSizePreference.setValue(noteListConfig.getTextSize().name());
  }

  private void updateVisibleAttachmentCountSummary() {
    visibleAttachmentCountPreference.setValue(
        Integer.toString(noteListConfig.getVisibleAttachmentCount()));
  }

  public static NoteListAppWidgetPreferenceFragment newInstance(Bundle intentExtras) {
    NoteListAppWidgetPreferenceFragment fragment = new NoteListAppWidgetPreferenceFragment();
    fragment.setArguments(intentExtras);
    return fragment;
  }

  private void showLayoutDialog() {
    // Only these two layouts are offered, which matches the check in onLayoutChanged.
    Layout[] layouts = new Layout[] {Layout.List, Layout.CompactList};

    LayoutPickerDialog dialog =
        LayoutPickerDialog.newInstance(layouts, noteListConfig.getLayout());
    // The target fragment lets the picker report its choice back here, where onLayoutChanged
    // handles it as the NoteLayoutHost.
    dialog.setTargetFragment(this, 0);
    dialog.show(getParentFragmentManager(), "LAYOUT_DIALOG_FRAGMENT");
  }

  private void updateAlphaSummary() {
    alphaPreference.setSummary(getAlphaPercent() + "%");
  }

  private void updateLayoutSummary() {
    layoutPreference.setSummary(noteListConfig.getLayout().stringResourceId);
  }

  /**
   * The row limit applies only to the List layout. CompactList disables it, but
   * buildNoteListConfig still saves its value.
   */
  private void updateListViewRowEnabled() {
    if (noteListConfig.getLayout() == Layout.List) {
      this.listViewRowPreference.setEnabled(true);
    } else {
      this.listViewRowPreference.setEnabled(false);
    }
  }

  /**
   * The attachment count matters only in List, because the widget draws no collage for
   * CompactList.
   */
  private void updateVisibleAttachmentCountEnabled() {
    if (noteListConfig.getLayout() == Layout.List) {
      this.visibleAttachmentCountPreference.setEnabled(true);
    } else {
      this.visibleAttachmentCountPreference.setEnabled(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle intentExtras = getArguments();
    // Arguments are required and must carry the config under this key, as newInstance supplies
    // them.
    AppUtils.requireTrue(intentExtras != null);
    noteListConfig = intentExtras.getParcelable(
        "INTENT_EXTRA_NOTE_LIST_CONFIG");

    // Each lookup casts to the preference type used for that key in note_list_widget_preferences.
    PreferenceGroup screen = getPreferenceScreen();
    alphaPreference =
        (SeekBarPreference) screen.findPreference(
            "_NOTE_LIST_WIDGET_ALPHA");
    textSizePreference =
        (ListPreference) screen.findPreference(
            "_NOTE_LIST_WIDGET_TEXT_SIZE");

    fontTypePreference =
        (ListPreference) screen.findPreference(
            "_NOTE_LIST_WIDGET_FONT_TYPE");
    layoutPreference = screen.findPreference("_NOTE_LIST_WIDGET_LAYOUT");
    listViewRowPreference =
        (ListPreference) screen.findPreference("_NOTE_LIST_WIDGET_LIST_VIEW_ROW");
    visibleAttachmentCountPreference =
        (ListPreference) screen.findPreference(
            "_NOTE_LIST_WIDGET_VISIBLE_ATTACHMENT_COUNT");

    setupAlphaPreference();
    updateTextSizeSummary();
    updateFontTypeSummary();
    updateListViewRowSummary();
    updateVisibleAttachmentCountSummary();

    layoutPreference.setOnPreferenceClickListener(pref -> {
      showLayoutDialog();
      return true;
    });

    // The layout is set through the dialog rather than a list value, so its summary and the
    // dependent enablement are driven from the config.
    updateLayoutSummary();
    updateListViewRowEnabled();
    updateVisibleAttachmentCountEnabled();
  }

  /**
   * Layout is not read here because onLayoutChanged already wrote it. valueOf and parseInt throw
   * if a list value does not match an enum name or a number.
   */
  public NoteListConfig buildNoteListConfig() {
    noteListConfig.setAlpha(getAlphaFromPercent());
    noteListConfig.setTextSize(TextSize.valueOf(textSizePreference.getValue()));
    noteListConfig.setFontType(FontType.valueOf(fontTypePreference.getValue()));
    noteListConfig.setListViewRow(Integer.parseInt(listViewRowPreference.getValue()));
    noteListConfig.setVisibleAttachmentCount(
        Integer.parseInt(visibleAttachmentCountPreference.getValue()));
    return noteListConfig;
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.note_list_widget_preferences);
  }

  @Override
  public void onLayoutChanged(Layout layout) {
    // Rejects any layout the picker was not offered.
    AppUtils.requireTrue(layout == Layout.List || layout == Layout.CompactList);

    noteListConfig.setLayout(layout);
    updateLayoutSummary();
    updateListViewRowEnabled();
    updateVisibleAttachmentCountEnabled();
  }
}
