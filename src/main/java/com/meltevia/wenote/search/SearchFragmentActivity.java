/*
 * Hosts the search screen: a toolbar with a SearchView above the SearchFragment. Each change of
 * the query text is passed to whatever SearchFragment is in R.id.content. The navigation button
 * and finish close the screen without an animation.
 */
package com.meltevia.wenote.search;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * Searches all notes by keyword; opened from the main menu. The toolbar holds a {@link SearchView}
 * whose text is handed to the {@link SearchFragment} that lists the matching notes.
 */
public class SearchFragmentActivity extends AppCompatActivity {

    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The search theme is set before super.onCreate, so the views inflated next use it.
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Search));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_fragment_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(v -> finish());

        // After recreation, the fragment manager restores the fragment itself. commitNow makes the
        // fragment exist before the listener below can reach it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, SearchFragment.newInstance())
                    .commitNow();
        }

        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryChangedListener((view, query) -> {
            // The fragment is looked up on every change, so a fragment restored after recreation
            // is still found.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).onSearch(view, query);
            }
        });
        searchView.getEditText().requestFocus();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0);
    }
}
