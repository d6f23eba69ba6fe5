/*
 * Lets the user choose which note a newly placed sticky note widget shows. The result is preset to
 * cancelled, so leaving before a pick makes the home screen drop the widget, and a missing widget
 * id ends the activity at once. The StickyNoteConfig starts from defaults or from the look last
 * saved in WeNoteOptions. It is kept across recreation in the saved state, and the child fragments
 * read it through getStickyNoteConfig. A note click fills in the note id, saves the config as the
 * new default, stores it and redraws the widget on the IO executor, and answers RESULT_OK.
 */
package com.meltevia.wenote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.repository.StickyNoteConfigRepository;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * Configures a sticky note widget: the note is picked from StickyNoteAppWidgetNotesFragment, the
 * look from StickyNoteStyleConfigureDialogFragment. Picking a note stores the config, draws the
 * widget and returns RESULT_OK to the home screen.
 */
public class StickyNoteAppWidgetConfigureFragmentActivity extends AppCompatActivity {

    /**
     * The hint above the list, hidden while searching.
     */
    View hideableView;

    /**
     * Whether search is open; it is saved across recreation so the hint stays hidden after a
     * rotation.
     */
    private boolean searchExpanded;

    /**
     * Filled from the launching intent in onCreate; it stays INVALID_APPWIDGET_ID until then.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private StickyNoteConfig stickyNoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views inflated afterwards use
        // it.
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_CANCELED);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.sticky_note_app_widget_configure_fragment_activity);
        hideableView = findViewById(R.id.text_view);
        findViewById(R.id.style_button).setOnClickListener(v ->
                StickyNoteStyleConfigureDialogFragment.newInstance()
                        .show(getSupportFragmentManager(), "STICKY_NOTE_STYLE_CONFIGURE_DIALOG_FRAGMENT"));

        if (savedInstanceState != null) {
            stickyNoteConfig = savedInstanceState.getParcelable("STICKY_NOTE_CONFIG_KEY");
            searchExpanded = savedInstanceState.getBoolean("SEARCH_EXPANDED_KEY");
        } else {
            // Starts from the look of the last configured widget.
            StickyNoteConfig last = WeNoteOptions.INSTANCE.getStickyNoteConfig();
            // The note id 0 is only a placeholder until onSectionItemClick sets the picked note.
            // Without a saved look, the defaults show the title bar, the control button and the
            // attachments, and are fully opaque (alpha 255).
            stickyNoteConfig = last == null
                    ? new StickyNoteConfig(appWidgetId, 0, true, true, true, 255)
                    : new StickyNoteConfig(appWidgetId, 0, last.isShowTitleBar(), last.isShowControlButton(),
                    last.isShowAttachments(), last.getAlpha());
            // Added only on first creation, because after recreation the fragment manager restores
            // the notes fragment itself. commitNow makes the fragment present before onCreate
            // returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, StickyNoteAppWidgetNotesFragment.newInstance())
                    .commitNow();
        }
        // Applied in both branches so that a restored config always carries the id from the
        // current intent.
        stickyNoteConfig.setAppWidgetId(appWidgetId);
        // Set directly, without animation, so that restored state simply shows the right
        // visibility.
        hideableView.setVisibility(searchExpanded ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("STICKY_NOTE_CONFIG_KEY", stickyNoteConfig);
        outState.putBoolean("SEARCH_EXPANDED_KEY", searchExpanded);
    }

    public StickyNoteConfig getStickyNoteConfig() {
        return stickyNoteConfig;
    }

    /**
     * A note title to look for; set by a caller that wants a particular note, null otherwise.
     */
    public String getTemplateName() {
        return getIntent().getStringExtra("INTENT_EXTRA_TEMPLATE_NAME");
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
        if (searchExpanded) {
            hideableView.animate().alpha(0f).setListener(new HideOnAnimationEndListener(this, false));
        } else {
            // Made visible before the fade-in starts, because a view that is gone from the layout
            // would not show the animation.
            hideableView.setVisibility(View.VISIBLE);
            hideableView.animate().alpha(1f).setListener(new HideOnAnimationEndListener(this, true));
        }
    }

    public void onSectionItemClick(NoteSection section, View view, int position) {
        Note note = section.getNotes().get(position);
        // The same object is captured for the background insert and saved as the default look for
        // the next widget.
        final StickyNoteConfig config = stickyNoteConfig;
        config.setPlainNoteId(note.getPlainNote().getId());
        WeNoteOptions.INSTANCE.setStickyNoteConfig(config);

        // Storing and redrawing run on the IO executor, so the activity can finish before the
        // widget is drawn.
        AppUtils.getIoExecutor().execute(() -> {
            StickyNoteConfigRepository.INSTANCE.insertStickyNoteConfig(config);
            AppWidgetUtils.updateStickyNoteWidget(appWidgetId);
        });

        // The home screen needs the widget id in the result in order to accept the widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

}
