/*
 * Hosts the sort dialog for one note-list widget, then stores the chosen sort and refreshes that
 * widget. The widget id and its current sort come from the intent. onSortChanged writes the new
 * sort to NoteListConfigRepository and watches the widget's config LiveData until it reports that
 * sort, and only then updates the widget and finishes, so the redraw sees the stored value.
 */
package com.meltevia.wenote.widget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.repository.NoteListConfigRepository;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * 管理选择排序方式的SortDialogFragment的宿主Activity
 */
public class SortLauncherFragmentActivity extends AppCompatActivity
        implements DialogInterface.OnDismissListener, NoteAdapterHost {

    private SortInfo sortInfo;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries no widget id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onSortChanged(final SortInfo sortInfo) {
        NoteListConfigRepository.INSTANCE.updateSortInfo(appWidgetId, sortInfo);

        final LiveData<NoteListConfig> liveData =
                NoteListConfigRepository.INSTANCE.observeNoteListConfig(appWidgetId);
        // Removes observers this activity left on the returned LiveData, so choosing a sort again
        // does not stack callbacks.
        liveData.removeObservers(SortLauncherFragmentActivity.this);
        liveData.observe(SortLauncherFragmentActivity.this, new Observer<NoteListConfig>() {
            @Override
            public void onChanged(NoteListConfig config) {
                // Emissions with no config, for another widget, or still holding the old sort are
                // ignored, and the activity stays open until the write shows up. Sorts are
                // compared by reference.
                if (config == null) {
                    return;
                }

                if (config.getAppWidgetId() == appWidgetId
                        && config.getSortInfo() == sortInfo) {
                    AppWidgetUtils.updateNoteListWidget(appWidgetId);
                    finish();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        sortInfo = intent.getParcelableExtra("INTENT_EXTRA_SELECTED_SORT_INFO");
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        FragmentManager fragmentManager = getSupportFragmentManager();
        SortDialogFragment sortDialogFragment =
                (SortDialogFragment) fragmentManager.findFragmentByTag("SORT_INFO_DIALOG_FRAGMENT");
        // Created only when none was restored under this tag; the six sort choices are offered
        // along with the widget's current sort.
        if (sortDialogFragment == null) {
            sortDialogFragment =
                    SortDialogFragment.newInstance(new SortInfo[]{
                                    SortInfo.ModifiedTime,
                                    SortInfo.CreatedTime,
                                    SortInfo.Alphabet,
                                    SortInfo.Color,
                                    SortInfo.Reminder,
                                    SortInfo.None},
                            sortInfo);
            sortDialogFragment.show(fragmentManager, "SORT_INFO_DIALOG_FRAGMENT");
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissal closes the activity directly; the widget refresh happens only in the observer
        // in onSortChanged.
        finish();
    }
}
