package com.meltevia.wenote.backup;

import a.g.i.d_2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.x;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.Y;
import androidx.recyclerview.widget.o;

import c.a.a.a.b_2;
import c.a.a.a.f_2;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.c.EmailUtils;
import com.meltevia.wenote.section.SpacerItem;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupFragment extends Fragment implements DeleteBackupListener,
        RestoreBackupListener {

    private BackupViewModel backupViewModel;

    private FrameLayout buttonFrame;
    private Button backupNowButton;
    private RecyclerView recyclerView;

    private BackupPresenter presenter;
    private f_2 adapter;
    private SpacerItem spacerItem;

    private final List<Backup> backups = new ArrayList<>();
    private boolean wasSpacerShown;
    private final List<Backup> previousBackups = new ArrayList<>();
    private boolean wasFooterShown;
    private b_2.a_2 previousState;
    private final BackupListObserver backupsObserver = new BackupListObserver();

    private class BackupListObserver implements x<List<Backup>> {

        @Override
        public void a(List<Backup> backups) {
            onBackupsLoaded(backups);
        }
    }

    /**
     * Sets the buttonFrame's elevation based on whether there are any backups
     */
    private void updateButtonElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (backups.isEmpty()) {
                buttonFrame.setElevation(0);
            } else {
                float elevation = AppUtils.dpToPixels(4);
                buttonFrame.setElevation(elevation);
            }
        }
    }

    // Updates the presenter's flag and state from whether there are backups
    private void updatePresenterState() {
        if (backups.isEmpty()) {
            presenter.b(false);
        } else {
            presenter.b(true);
        }
        if (backups.isEmpty()) {
            presenter.a(b_2.a_2.EMPTY);
        } else {
            presenter.a(b_2.a_2.LOADED);
        }
    }

    private void updateSpacerVisibility() {
        // The spacer is shown only when backups are listed.
        if (presenter.i() == b_2.a_2.LOADED) {
            spacerItem.c(true);
        } else {
            spacerItem.c(false);
        }
    }

    /**
     * Shows the new backups and dispatches the changes to the adapter
     * @param updatedBackups
     */
    private void onBackupsLoaded(List<Backup> updatedBackups) {
        // The list is replaced first because the steps below read it.
        backups.clear();
        backups.addAll(updatedBackups);

        updateButtonElevation();

        updatePresenterState();

        updateSpacerVisibility();
        showBackupButton();

        getBackupActivity().a(!backups.isEmpty());

        setupLayoutManager();
        // Diffs against the snapshot from the previous load, then takes a new snapshot so the next
        // load compares against this one.
        o.a(new BackupListDiffCallback(
                spacerItem.r(), wasSpacerShown, backups, previousBackups,
                presenter.k(), wasFooterShown, presenter.i(), previousState)).a(adapter);

        saveCurrentState();
    }

    private void saveCurrentState() {
        wasSpacerShown = spacerItem.r();
        previousBackups.clear();
        previousBackups.addAll(Backup.copy(backups));
        wasFooterShown = presenter.k();
        previousState = presenter.i();
    }

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        backupViewModel = androidx.lifecycle.L.a(P()).a(BackupViewModel.class);
    }

    @Override
    public void Ia(){
        super.Ia();
        AppUtils.logActivityEvent(P(), "BackupFragment");
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backup_fragment, container, false);
        buttonFrame = (FrameLayout) view.findViewById(R.id.button_frame_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        backupNowButton = (Button) view.findViewById(R.id.backup_now_button);

        adapter = new f_2();
        presenter = new BackupPresenter(this);
        spacerItem = new SpacerItem(AppUtils.dpToPixels(16));

        adapter.a(presenter);
        adapter.a(spacerItem);
        recyclerView.setAdapter(adapter);

        updateButtonElevation();

        // Start in the loading state until the backups arrive
        presenter.a(b_2.a_2.LOADING);
        presenter.b(false);
        backupNowButton.setVisibility(View.GONE);
        buttonFrame.setVisibility(View.GONE);
        updateSpacerVisibility();

        setupLayoutManager();

        ((Y) recyclerView.getItemAnimator()).a(false);

        // Takes the first snapshot before observing, so the first load diffs from the loading row.
        saveCurrentState();

        backupViewModel.getBackupsLiveData().a(this);
        backupViewModel.getBackupsLiveData().a(this, backupsObserver);
        backupViewModel.getInteractiveLiveData().a(this);
        backupViewModel.getInteractiveLiveData().a(this, isInteractive -> setInteractive(isInteractive));
        backupViewModel.getErrorMessageLiveData().a(this);
        backupViewModel.getErrorMessageLiveData().a(this, errorMessage -> getBackupActivity().a(errorMessage));
        backupViewModel.getExportedFileLiveData().a(this);
        backupViewModel.getExportedFileLiveData().a(this, fileExport -> shareExportedFile(fileExport));

        setupBackupButton();

        return view;
    }

    private void setInteractive(boolean isInteractive) {
        if (isInteractive) {
            getBackupActivity().b(true);
            backupNowButton.setEnabled(false);
            recyclerView.setEnabled(false);
        } else {
            getBackupActivity().b(false);
            backupNowButton.setEnabled(true);
            recyclerView.setEnabled(true);
        }
    }

    private void showBackupButton() {
        backupNowButton.setVisibility(View.VISIBLE);
        buttonFrame.setVisibility(View.VISIBLE);
    }

    private void setupBackupButton() {
        backupNowButton.setOnClickListener(v -> startManualBackup());
    }

    private void startManualBackup() {
        BackupUtils.backupAsync(backupViewModel, Backup.Type.Manual);
    }

    public void shareBackup(Backup backup) {
        BackupUtils.exportAsync(backupViewModel, backup);
    }

    private void shareExportedFile(d_2<File, Backup> fileExport) {
        File exportedFile = fileExport.a_5;
        Backup backup = fileExport.b;
        // No file means nothing to share.
        if (exportedFile == null) {
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        String accountEmail = EmailUtils.getAccountEmail();
        if (AppUtils.isBlank(accountEmail)) {
            // Empty recipients when no account email, so the user fills one in.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{accountEmail});
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                a(R.string.export_share_email_title,
                        new Object[]{
                                exportedFile.getName(),
                                AppUtils.formatShortDate(backup.getTimestamp())
                        }));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.a(d(), AppUtils.getProviderAuthority(), exportedFile));
        // Lets the chosen app read the FileProvider content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        a(Intent.createChooser(emailIntent, g(R.string.export_destination)));
    }

    public List<Backup> getBackups() {
        return backups;
    }

    private BackupFragmentActivity getBackupActivity() {
        return (BackupFragmentActivity) P();
    }

    private Class getLayoutManagerClass() {
        RecyclerView.i currentLayoutManager = recyclerView.getLayoutManager();
        return currentLayoutManager == null ? null : currentLayoutManager.getClass();
    }

    private void setupLayoutManager() {
        // Can run before the view is created.
        if (recyclerView == null) {
            return;
        }
        // Exact class check, so a subclass would also be replaced.
        if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
            recyclerView.setLayoutManager(new LinearLayoutManager(d()));
        }
    }

    @Override
    public void onDeleteBackup(Backup backup) {
        // Null comes from the delete-all dialog.
        if (backup == null) {
            backupViewModel.clearBackups();
        } else {
            backupViewModel.saveBackup(backup);
        }
    }

    void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        try {
            // 27 is matched when the result arrives.
            startActivityForResult(intent, 27);
        } catch (ActivityNotFoundException e) {
            getBackupActivity().a(e.getMessage());
            Log.e("BackupFragment", "", e);
        }
    }

    private void importBackup(Uri backupUri) {
        BackupUtils.importBackupAsync(backupViewModel, backupUri);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 27:
                // Cancelled picks are ignored.
                if (resultCode == Activity.RESULT_OK) {
                    importBackup(data.getData());
                }
                break;
            default:
                super.a(requestCode, resultCode, data);
                break;
        }
    }

    void showDeleteAllDialog() {
        DeleteBackupDialog deleteDialog = DeleteBackupDialog.newInstance((Backup) null);
        deleteDialog.a(this, 0);
        deleteDialog.a(aa(), "CONFIRM_DELETE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(P(), "ConfirmDeleteBackupDialogFragment");
    }

    public void showDeleteDialog(Backup backup) {
        AppUtils.requireTrue(backup != null);
        DeleteBackupDialog deleteDialog = DeleteBackupDialog.newInstance(backup);
        deleteDialog.a(this, 0);
        deleteDialog.a(aa(), "CONFIRM_DELETE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(P(), "ConfirmDeleteBackupDialogFragment");
    }

    @Override
    public void onRestoreBackup(Backup backup) {
        BackupUtils.restoreBackup(backupViewModel, backup);
    }

    public void showRestoreDialog(Backup backup) {
        AppUtils.requireTrue(backup != null);
        RestoreBackupDialog restoreDialog = RestoreBackupDialog.newInstance(backup);
        restoreDialog.a(this, 0);
        restoreDialog.a(aa(), "CONFIRM_RESTORE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(P(), "ConfirmRestoreBackupDialogFragment");
    }


}
