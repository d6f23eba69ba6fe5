/*
 * Shows the backups in a sectioned RecyclerView and turns user actions into calls on the
 * activity-scoped BackupViewModel. The view model's LiveData drive the screen: a new backup list
 * goes to onBackupsLoaded, which copies it, updates the presenter section, spacer, button and host
 * activity, then diffs it against the snapshot kept by saveCurrentState. The status, message and
 * export-result streams toggle progress, show text or share a file. Backup, export, import and
 * restore run through BackupUtils, and delete and restore are offered through dialogs that get
 * this fragment as target. Observers are registered only in onCreateView, after the adapter,
 * presenter and spacer they use exist.
 */
package com.meltevia.wenote.backup;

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
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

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
    private SectionedRecyclerViewAdapter adapter;
    private SpacerItem spacerItem;

    /**
     * Cleared and refilled in place by onBackupsLoaded; getBackups hands out this same list, so
     * callers see later changes.
     */
    private final List<Backup> backups = new ArrayList<>();
    /**
     * This field and the next three hold the snapshot taken by saveCurrentState and form the old
     * side of the next diff; wasFooterShown stores the presenter's header flag.
     */
    private boolean wasSpacerShown;
    private final List<Backup> previousBackups = new ArrayList<>();
    private boolean wasFooterShown;
    private Section.State previousState;
    private final BackupListObserver backupsObserver = new BackupListObserver();

    private class BackupListObserver implements Observer<List<Backup>> {

        @Override
        public void onChanged(List<Backup> backups) {
            onBackupsLoaded(backups);
        }
    }

    /**
     * Sets the buttonFrame's elevation based on whether there are any backups
     */
    private void updateButtonElevation() {
        // Elevation exists only from API 21, so older devices skip this; the frame lies flat with
        // no backups and is raised 4 dp otherwise.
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
        // The header flag and the LOADED state are both set only when backups exist, which keeps
        // BackupListDiffCallback's checks satisfied, since it throws when the header flag
        // disagrees with an empty list or is set outside LOADED.
        if (backups.isEmpty()) {
            presenter.setHasHeader(false);
        } else {
            presenter.setHasHeader(true);
        }
        if (backups.isEmpty()) {
            presenter.setState(Section.State.EMPTY);
        } else {
            presenter.setState(Section.State.LOADED);
        }
    }

    private void updateSpacerVisibility() {
        // The spacer is tied to the LOADED state, so the empty and loading rows never have a
        // spacer after them.
        if (presenter.getState() == Section.State.LOADED) {
            spacerItem.setVisible(true);
        } else {
            spacerItem.setVisible(false);
        }
    }

    /**
     * Shows the new backups and dispatches the changes to the adapter
     * @param updatedBackups
     */
    private void onBackupsLoaded(List<Backup> updatedBackups) {
        // The list is copied rather than kept, so later changes to the LiveData's list do not
        // alter this fragment's state.
        backups.clear();
        backups.addAll(updatedBackups);

        updateButtonElevation();

        updatePresenterState();

        updateSpacerVisibility();
        showBackupButton();

        getBackupActivity().setBackupsAvailable(!backups.isEmpty());

        setupLayoutManager();
        // The spacer visibility fills the callback's hasHeader slots and the presenter's header
        // flag its hasMore slots, matching its view types 5 and 3; for example, a first load of 2
        // backups goes from 1 loading row to 1 + 2 + 1 = 4 rows.
        DiffUtil.calculateDiff(new BackupListDiffCallback(
                spacerItem.isVisible(), wasSpacerShown, backups, previousBackups,
                presenter.hasHeader(), wasFooterShown, presenter.getState(), previousState)).dispatchUpdatesTo(adapter);

        // This must follow the dispatch: taking the snapshot earlier would make old and new equal,
        // and no change would reach the adapter.
        saveCurrentState();
    }

    private void saveCurrentState() {
        wasSpacerShown = spacerItem.isVisible();
        previousBackups.clear();
        // A separate list is needed because backups is refilled in place, which would otherwise
        // change the old side too.
        previousBackups.addAll(Backup.copy(backups));
        wasFooterShown = presenter.hasHeader();
        previousState = presenter.getState();
    }

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the host activity, so the same view model outlives this fragment's recreation
        // and is shared with the activity's other fragments.
        backupViewModel = ViewModelProviders.of(getActivity()).get(BackupViewModel.class);
    }

    @Override
    public void onResume(){
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "BackupFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backup_fragment, container, false);
        buttonFrame = (FrameLayout) view.findViewById(R.id.button_frame_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        backupNowButton = (Button) view.findViewById(R.id.backup_now_button);

        adapter = new SectionedRecyclerViewAdapter();
        presenter = new BackupPresenter(this);
        spacerItem = new SpacerItem(AppUtils.dpToPixels(16));

        // The presenter goes first and the spacer last, the same order BackupListDiffCallback
        // assumes when it puts the spacer at the final position.
        adapter.addSection(presenter);
        adapter.addSection(spacerItem);
        recyclerView.setAdapter(adapter);

        updateButtonElevation();

        // Start in the loading state until the backups arrive
        presenter.setState(Section.State.LOADING);
        presenter.setHasHeader(false);
        // The button stays hidden until the first list arrives and showBackupButton reveals it.
        backupNowButton.setVisibility(View.GONE);
        buttonFrame.setVisibility(View.GONE);
        updateSpacerVisibility();

        setupLayoutManager();

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The initial snapshot is a single loading row with no header or spacer, which gives the
        // first diff a matching old side.
        saveCurrentState();

        // Observers bound to this fragment's lifecycle outlive its view, so each one is removed
        // before it is added again; otherwise a recreated view would register the lambdas a second
        // time.
        backupViewModel.getBackups().removeObservers(this);
        backupViewModel.getBackups().observe(this, backupsObserver);
        backupViewModel.getStatus().removeObservers(this);
        // True shows progress and disables the button and list until false arrives.
        backupViewModel.getStatus().observe(this, isInteractive -> setInteractive(isInteractive));
        backupViewModel.getMessage().removeObservers(this);
        backupViewModel.getMessage().observe(this, errorMessage -> getBackupActivity().showMessage(errorMessage));
        backupViewModel.getExportResult().removeObservers(this);
        backupViewModel.getExportResult().observe(this, fileExport -> shareExportedFile(fileExport));

        setupBackupButton();

        return view;
    }

    private void setInteractive(boolean isInteractive) {
        if (isInteractive) {
            getBackupActivity().showProgress(true);
            backupNowButton.setEnabled(false);
            recyclerView.setEnabled(false);
        } else {
            getBackupActivity().showProgress(false);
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

    private void shareExportedFile(Pair<File, Backup> fileExport) {
        File exportedFile = fileExport.first;
        Backup backup = fileExport.second;
        // An export that produced no file shares nothing.
        if (exportedFile == null) {
            return;
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        String accountEmail = EmailUtils.getAccountEmail();
        // A blank account address leaves the recipient list empty instead of holding a blank
        // entry.
        if (AppUtils.isBlank(accountEmail)) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{accountEmail});
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.export_share_email_title,
                        new Object[]{
                                exportedFile.getName(),
                                AppUtils.formatShortDate(backup.getTimestamp())
                        }));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // The file goes out as a FileProvider content URI, and the read-grant flag lets the chosen
        // app open it.
        emailIntent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(getContext(), AppUtils.getProviderAuthority(), exportedFile));
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(emailIntent, getString(R.string.export_destination)));
    }

    public List<Backup> getBackups() {
        return backups;
    }

    private BackupFragmentActivity getBackupActivity() {
        // The host activity must be a BackupFragmentActivity or this cast throws
        // ClassCastException.
        return (BackupFragmentActivity) getActivity();
    }

    private Class getLayoutManagerClass() {
        RecyclerView.LayoutManager currentLayoutManager = recyclerView.getLayoutManager();
        return currentLayoutManager == null ? null : currentLayoutManager.getClass();
    }

    private void setupLayoutManager() {
        // Before onCreateView there is no list to configure.
        if (recyclerView == null) {
            return;
        }
        // The class is matched exactly, so a subclass such as GridLayoutManager is replaced too,
        // while an existing LinearLayoutManager is kept.
        if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    public void onDeleteBackup(Backup backup) {
        // A null backup is the delete-all case that showDeleteAllDialog sets up, so it clears
        // every backup; any other backup is passed to saveBackup.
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
            // Request code 27 must match the case in onActivityResult, which starts the import.
            startActivityForResult(intent, 27);
        } catch (ActivityNotFoundException e) {
            getBackupActivity().showMessage(e.getMessage());
            Log.e("BackupFragment", "", e);
        }
    }

    private void importBackup(Uri backupUri) {
        BackupUtils.importBackupAsync(backupViewModel, backupUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 27:
                // Cancelled picks are ignored; other request codes go to the superclass.
                if (resultCode == Activity.RESULT_OK) {
                    importBackup(data.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    void showDeleteAllDialog() {
        // The null backup marks this dialog as delete-all.
        DeleteBackupDialog deleteDialog = DeleteBackupDialog.newInstance((Backup) null);
        deleteDialog.setTargetFragment(this, 0);
        deleteDialog.show(getFragmentManager(), "CONFIRM_DELETE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ConfirmDeleteBackupDialogFragment");
    }

    public void showDeleteDialog(Backup backup) {
        // Null is reserved for delete-all, so a single delete requires a real backup.
        AppUtils.requireTrue(backup != null);
        DeleteBackupDialog deleteDialog = DeleteBackupDialog.newInstance(backup);
        deleteDialog.setTargetFragment(this, 0);
        deleteDialog.show(getFragmentManager(), "CONFIRM_DELETE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ConfirmDeleteBackupDialogFragment");
    }

    @Override
    public void onRestoreBackup(Backup backup) {
        BackupUtils.restoreBackup(backupViewModel, backup);
    }

    public void showRestoreDialog(Backup backup) {
        AppUtils.requireTrue(backup != null);
        RestoreBackupDialog restoreDialog = RestoreBackupDialog.newInstance(backup);
        restoreDialog.setTargetFragment(this, 0);
        restoreDialog.show(getFragmentManager(), "CONFIRM_RESTORE_BACKUP_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ConfirmRestoreBackupDialogFragment");
    }


}
