/*
 * Holds one NoteListConfig for the widget being configured and moves it through two fragments in
 * the content area: the tab list first, then the look preferences once onTabSelected has written
 * the chosen tab's type and name into it. The save button is shown only while the preference
 * fragment is current, and save uses the config that fragment builds. The config is kept across
 * recreation in the saved state, and the result stays RESULT_CANCELED unless save runs.
 */
package com.meltevia.wenote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * Configures a note list widget in two steps: pick the tab (NoteListAppWidgetConfigureFragment),
 * then its look (NoteListAppWidgetPreferenceFragment). Saving stores the config under the widget
 * id, draws the widget and returns RESULT_OK to the home screen.
 */
public class NoteListAppWidgetConfigureFragmentActivity extends AppCompatActivity {

    /**
     * Read from the launching intent; an invalid id ends the activity at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private NoteListConfig noteListConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created from then
        // on.
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);
        // Backing out leaves the home screen without the widget.
        setResult(Activity.RESULT_CANCELED);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.note_list_app_widget_configure_fragment_activity);
        findViewById(R.id.save_button).setOnClickListener(v -> save());

        // After recreation the fragment manager restores whichever step was showing, so only the
        // config is restored here.
        if (savedInstanceState != null) {
            noteListConfig = savedInstanceState.getParcelable("NOTE_LIST_CONFIG_KEY");
        } else {
            // Starts from the last saved look; the tab comes from the first step.
            NoteListConfig last = WeNoteOptions.INSTANCE.getNoteListConfig();
            // Copies every field of the last saved config except the widget id, which is this
            // widget's.
            noteListConfig = new NoteListConfig(appWidgetId, last.getType(), last.getName(), last.getAlpha(),
                    last.getFontType(), last.getTextSize(), last.getLayout(), last.getListViewRow(),
                    last.getVisibleAttachmentCount(), last.getSortInfo());
            // commitNow makes the fragment current before updateSaveButton looks it up, which
            // hides the button on the first step.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, NoteListAppWidgetConfigureFragment.newInstance())
                    .commitNow();
        }
        // Applied on both paths, so a restored config also carries this launch's widget id.
        noteListConfig.setAppWidgetId(appWidgetId);
        updateSaveButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("NOTE_LIST_CONFIG_KEY", noteListConfig);
    }

    public NoteListConfig getNoteListConfig() {
        return noteListConfig;
    }

    public void onTabSelected(TabInfo tabInfo) {
        // The chosen tab's type and name go into the shared config before it is handed to the
        // preference fragment.
        noteListConfig.setType(tabInfo.getType());
        noteListConfig.setName(tabInfo.getName());

        Bundle bundle = new Bundle();
        bundle.putParcelable("INTENT_EXTRA_NOTE_LIST_CONFIG", noteListConfig);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, NoteListAppWidgetPreferenceFragment.newInstance(bundle))
                .commitNow();
        updateSaveButton();
    }

    private void updateSaveButton() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        findViewById(R.id.save_button).setVisibility(
                fragment instanceof NoteListAppWidgetPreferenceFragment ? View.VISIBLE : View.GONE);
    }

    private void save() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Ignores clicks while the tab step is showing.
        if (!(fragment instanceof NoteListAppWidgetPreferenceFragment)) {
            return;
        }
        // The preference fragment builds the final config, so the choices made there are what gets
        // saved, not the activity's own copy.
        final NoteListConfig config = ((NoteListAppWidgetPreferenceFragment) fragment).buildNoteListConfig();
        config.setAppWidgetId(appWidgetId);

        // The look becomes the default of the next widget.
        WeNoteOptions.INSTANCE.setNoteListConfig(config);

        // The database write and the widget redraw run on the IO executor in that order, so the
        // widget is drawn after its config is stored; the activity may finish before they
        // complete.
        AppUtils.getIoExecutor().execute(() -> {
            NoteListConfigRepository.INSTANCE.insertNoteListConfig(config);
            AppWidgetUtils.installMidnightRefresher();
            AppWidgetUtils.updateNoteListWidget(appWidgetId);
        });

        // The home screen needs the widget id back with RESULT_OK to keep the widget.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

}
