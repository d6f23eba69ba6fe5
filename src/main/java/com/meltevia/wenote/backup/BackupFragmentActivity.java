/*
 * Hosts the backup list fragment and forwards the menu's import and delete-all actions to it,
 * finding it through the content container. The fragment is added only on first creation, because
 * the fragment manager restores it after recreation. Public methods let callers toggle the
 * delete-all item, show a snackbar and switch the progress bar.
 */
package com.meltevia.wenote.backup;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.ui.ThemeHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * The local backup screen, opened from Settings. Hosts BackupFragment; its menu imports a backup
 * zip and deletes all backups.
 */
public class BackupFragmentActivity extends AppCompatActivity {
    private SmoothProgressBar progressBar;
    /**
     * False until setBackupsAvailable(true) is called, so delete-all starts out hidden.
     */
    private boolean backupsAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated afterwards use it.
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.local_backup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.smooth_progress_bar);
        // Only on first creation; a second replace would put a new, empty fragment over the
        // restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, BackupFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.backup_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Read on every menu preparation; setBackupsAvailable triggers this through
        // invalidateOptionsMenu.
        menu.findItem(R.id.action_delete_all_backups).setVisible(backupsAvailable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_import_backup:
                getBackupFragment().openFilePicker();
                return true;
            case R.id.action_delete_all_backups:
                getBackupFragment().showDeleteAllDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private BackupFragment getBackupFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // The cast holds because onCreate places only a BackupFragment in R.id.content.
        return (BackupFragment) fragment;
    }

    /**
     * Deleting all backups is offered only while there is one.
     */
    public void setBackupsAvailable(boolean backupsAvailable) {
        this.backupsAvailable = backupsAvailable;
        invalidateOptionsMenu();
    }

    public void showMessage(String message) {
        // Anchored on the content container.
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    public void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
