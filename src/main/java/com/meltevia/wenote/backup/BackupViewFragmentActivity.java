/*
 * Opens one backup, passed as a Parcelable extra, and shows its date under the toolbar. It hosts
 * NotesFragment, giving it the same backup in its arguments. Each change to the toolbar search
 * text goes straight to the fragment, and the keyword is kept so it can be read back. Entering
 * search fades the date line out, and leaving it clears the keyword and fades the line back in.
 * The selection action mode is started and finished here, and a non-null actionMode field is what
 * marks it as active.
 */
package com.meltevia.wenote.backup;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.ui.ThemeHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Shows the notes inside one backup (NotesFragment), with search, layout and sort in the toolbar
 * and an action mode to restore the selected notes.
 */
public class BackupViewFragmentActivity extends AppCompatActivity {
    /**
     * The backup's date line under the toolbar, hidden while searching.
     */
    View animatedView;
    private SmoothProgressBar progressBar;
    /**
     * Non-null only between startSelectionActionMode and finishActionMode, unless
     * startSupportActionMode returned null.
     */
    private ActionMode actionMode;
    /**
     * Null when no search is under way; setSearchMode(false) resets it.
     */
    private String searchedKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_view_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.smooth_progress_bar);
        animatedView = findViewById(R.id.backup_info_text_view);

        // The backup extra is required: without it getTimestamp below fails.
        Backup backup = getIntent().getParcelableExtra("INTENT_EXTRA_BACKUP");
        setTitle(R.string.backup);
        ((TextView) animatedView).setText(AppUtils.formatShortDate(backup.getTimestamp()));
        // On recreation the restored fragment keeps its original arguments, so it is not replaced.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putParcelable("INTENT_EXTRA_BACKUP", backup);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, NotesFragment.newInstance(args))
                    .commit();
        }
    }

    private NotesFragment getNotesFragment() {
        return (NotesFragment) getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_view_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(new ActionExpandListener(this));
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Tapping the search icon and selecting action_search both enter search mode.
        searchView.setOnSearchClickListener(v -> setSearchMode(true));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, because filtering already ran on each text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchedKeyword = query;
                // Runs on every change, including the empty string when the field is cleared.
                getNotesFragment().onSearch(null, query);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_search:
                setSearchMode(true);
                // Returns false, reporting the item as not consumed.
                return false;
            case R.id.action_layout:
                getNotesFragment().showLayoutDialog();
                return true;
            case R.id.action_sort:
                getNotesFragment().showSortDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Search mode hides the backup's date line; leaving it clears the keyword.
     */
    public void setSearchMode(boolean searchMode) {
        // Any fade still running is cancelled so that the new one starts from the current alpha.
        animatedView.animate().cancel();
        if (searchMode) {
            animatedView.animate().alpha(0f).setListener(new AnimationEndHider(this, false));
        } else {
            // The keyword is cleared and the fragment is searched with null before the date line
            // comes back.
            searchedKeyword = null;
            getNotesFragment().onSearch(null, null);
            // Made visible before fading in, so the fade shows even if the line was hidden.
            animatedView.setVisibility(View.VISIBLE);
            animatedView.animate().alpha(1f).setListener(new AnimationEndHider(this, true));
        }
    }

    public String getSearchedKeyword() {
        return searchedKeyword;
    }

    public void startSelectionActionMode(ActionMode.Callback callback) {
        // Kept so the mode can be titled and finished later; isActionModeActive depends on it.
        actionMode = startSupportActionMode(callback);
    }

    /**
     * The action mode bar covers the toolbar, so an open search is closed first.
     */
    public void onActionModeStarted() {
        invalidateOptionsMenu();
    }

    public boolean isActionModeActive() {
        return actionMode != null;
    }

    public void finishActionMode() {
        // Cleared first: finishing calls back into the fragment, which finishes again.
        ActionMode mode = actionMode;
        actionMode = null;
        if (mode != null) {
            mode.finish();
        }
    }

    public void setActionModeTitle(String title) {
        // A title set while no action mode is open is dropped.
        if (actionMode != null) {
            actionMode.setTitle(title);
        }
    }

    public void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from API 21; older versions keep their default
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    public void showMessage(String message) {
        // Anchored on the content container, where NotesFragment sits.
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
