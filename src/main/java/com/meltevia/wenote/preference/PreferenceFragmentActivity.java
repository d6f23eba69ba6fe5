/*
 * Hosts the settings screen. onCreate applies the preference theme, sets up the toolbar with an up
 * arrow, and adds a PreferenceFragment into the content container on first creation only. The
 * fragment and other callers use the public helpers to toggle the top progress bar and to show
 * long snackbars anchored to that same container. One helper adds an action tinted with the
 * theme's snackbar action colour.
 */
package com.meltevia.wenote.preference;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class PreferenceFragmentActivity extends AppCompatActivity {
    private int snackbarTextColor;
    private SmoothProgressBar progressBar;

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.nav_settings);
        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void applyTheme(Context context) {
        context.setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Preference));
    }

    /**
     * Resolves snackbarActionTextColor from the theme set in onCreate; data holds the packed
     * colour, which showSnackbarWithAction later applies to the action text.
     */
    private void readSnackbarColor() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.snackbarActionTextColor, typedValue, true);
        snackbarTextColor = typedValue.data;
    }

    public void showSnackbarResource(int resid) {
        Snackbar.make(findViewById(R.id.content), resid
                , Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the views would
        // inflate with the default theme.
        applyTheme(this);
        super.onCreate(savedInstanceState);
        readSnackbarColor();
        setContentView(R.layout.preference_fragment_activity);
        initToolbar();
        progressBar = findViewById(R.id.smooth_progress_bar);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            final PreferenceFragment preferenceFragment = PreferenceFragment.newInstance();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, preferenceFragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow reports android.R.id.home; it simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * progressBar is assigned in onCreate, so this must not be called before then.
     */
    public void setProgressVisible(boolean visible) {
        if (visible)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    public void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.content), text
                , Snackbar.LENGTH_LONG).show();
    }

    public void showSnackbarWithAction(String text, int resid, View.OnClickListener clickListener) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.content), text
                , Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(snackbarTextColor);
        snackbar.setAction(resid, clickListener);
        snackbar.show();
    }
}
