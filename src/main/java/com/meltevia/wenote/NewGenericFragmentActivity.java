/*
 * Hosts the screen that edits or views one note, with the title in the toolbar and the body
 * supplied by a swappable NoteFragment that is either a text editor or a checklist editor. The
 * note passed in the launching intent is copied and kept as a baseline. On pause and on finish,
 * the fragment's current state is rebuilt into a Note and compared with that baseline to decide
 * whether to save in the background or what result to return. The FragmentType (Notes, Archive,
 * Trash or Backup) decides which menu items show and whether the title is read-only. Menu actions,
 * confirm dialogs and snackbar actions all end in one of several finish paths, each of which
 * reports a different result code with the note attached.
 */
package com.meltevia.wenote;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.meltevia.wenote.gesture.DoubleTapListener;
import com.meltevia.wenote.gesture.EditRequestListener;
import com.meltevia.wenote.checklist.Checklist;
import com.meltevia.wenote.checklist.NewChecklistFragment;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.TimestampViewModel;
import com.meltevia.wenote.note.NoteEditFragment;
import com.meltevia.wenote.note.SaveNoteTask;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.ui.Focused;
import com.meltevia.wenote.ui.FocusedInfo;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.List;

/**
 * Implements NoteActionListener and NoteDialogListener, so the content fragment and the confirm
 * dialogs call back into it. Examples are saveNoteAndRefresh and onConfirmed.
 */
public class NewGenericFragmentActivity extends AppCompatActivity
        implements NoteActionListener, NoteDialogListener {
    /**
     * Baseline copy of the note from the launching intent. buildNote falls back to it for an
     * emptied draft, and finish and onPause compare against it to detect edits.
     */
    private Note note;
    private NoteFragment contentFragment;
    private EditText titleEditText;
    /**
     * Positive once NoteIdObserver has received a positive id from the view model; zero until
     * then. A positive value marks the note as changed in finish and onPause, and it is stamped
     * onto every note that buildNote builds.
     */
    private long pauseNoteId;
    /**
     * Saved in the instance state and changed only by restoreNote and switchToTrash, so the menu
     * layout survives recreation.
     */
    private FragmentType fragmentType;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int snackbarActionColor;
    private int highlightColor;
    private MenuItem editItem;
    private MenuItem pinItem;
    private MenuItem checkItem;
    private MenuItem lockItem;
    private MenuItem stickItem;
    private MenuItem shareItem;
    private MenuItem checkboxesItem;
    private MenuItem archiveItem;
    private MenuItem deleteItem;
    private MenuItem cancelItem;
    private MenuItem restoreItem;
    private MenuItem deleteForeverItem;
    private MenuItem restoreBackupItem;
    private View doubleTapView;
    private View readonlyView;
    /**
     * Holds only snackbars shown with needAction true. dispatchTouchEvent and editNote dismiss and
     * clear it.
     */
    private Snackbar snackbar;
    private final DoubleTapRunnable doubleTapRunnable = new DoubleTapRunnable();
    /**
     * True only while the note opens in read mode behind the double-tap overlay; editNote turns it
     * off for the rest of the activity's life.
     */
    private boolean doubleTapToEdit;
    private final EditCallbackImpl editCallback = new EditCallbackImpl();
    /**
     * Once true, setTitleText ignores titles offered by the fragment, so a title the user typed or
     * one already stored is never overwritten.
     */
    private boolean titleFrozen = false;
    private final TitleTextWatcher titleWatcher = new TitleTextWatcher();
    private final NoteIdObserver noteIdObserver = new NoteIdObserver();
    /**
     * Its timestamp LiveData feeds NoteIdObserver. The same instance is handed to each
     * SaveNoteTask started in onPause.
     */
    private TimestampViewModel viewModel;

    /**
     * Finishes with result code 3 and the note as rebuilt from the fragment. It calls
     * super.finish() directly, which skips the comparison in the overridden finish().
     */
    private void
    finishWithNoteResult() {
        Note note = getCurrentNote();

        if (note == null) {
            AppUtils.requireTrue(false);
        }

        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_NOTE", note);
        setResult(3, data);
        super.finish();
    }

    /**
     * Chooses the result by the baseline note's archived flag, not the fragment's. An archived
     * baseline reports code 4 through finishWithArchiveResult; any other reports code 3.
     */
    private void
    finishByArchiveState() {
        if (note.getPlainNote().isArchived()) {
            finishWithArchiveResult();
        } else {
            finishWithNoteResult();
        }
    }

    /**
     * Backs out of the edit, so no fresh snapshot is built and unsaved typing is not reported. A
     * result is set only when the note was restored from trash, or was saved during an earlier
     * pause. Otherwise the caller gets whatever result was set before, or none at all.
     */
    private void
    finishCancel() {
        try {
            boolean restored = restoreTrashedNote();

            // A positive pauseNoteId means onPause already saved the note. The caller must still
            // hear about it even though this edit is being discarded.
            if (!restored && AppUtils.isPositive(pauseNoteId)) {

                if (AppUtils.isPositive(note.getPlainNote().getId())) {
                    Intent data = new Intent();
                    data.putExtra("INTENT_EXTRA_NOTE",note);
                    setResult(RESULT_OK, data);
                } else {
                    // A baseline without a positive id was new when the activity opened. It is
                    // given the id it got on pause and reported with code 7, the same code
                    // finishAsDeleted uses.
                    note.getPlainNote().setId(pauseNoteId);
                    Intent data = new Intent();
                    data.putExtra("INTENT_EXTRA_NOTE", note);
                    setResult(7, data);
                }
            }
        } finally {
            // Runs in a finally block so the dirty flag raised in onCreate is cleared even if
            // building the result throws.
            WeNoteOptions.setDirty(false);
        }

        // Calls super.finish() to bypass the overridden finish(). Otherwise that method would
        // compare snapshots and overwrite the result set above.
        super.finish();
        overridePendingTransition(0, R.anim.slide_discard);
    }

    private void
    toggleCheckAll() {
        contentFragment.toggleAllChecked();
    }


    /**
     * Handles the checkboxes menu action. A text note becomes a checklist at once. A checklist
     * with no checked items becomes text directly. A checklist with checked items first asks for
     * confirmation through DeleteCheckedDialog. For example, 5 items with 2 checked open the
     * dialog with count 2.
     */
    private void
    deleteCheckedItems() {
        Note note = getNoteSnapshot(false);

        AppUtils.requireTrue(note != null);

        PlainNote plainNote = note.getPlainNote();
        PlainNote.Type type = note.getPlainNote().getType();

        // getNoteSnapshot(false) skips the empty-draft check in buildNote, so it cannot return
        // null here. It also writes the title and body straight into the fragment's live note.
        if (plainNote.getType() == PlainNote.Type.Text) {
            toggleChecklistType(note, false);
        } else {
            int count = 0;
            for (Checklist checklist : plainNote.getChecklists()) {
                if (checklist.isChecked()) {
                    count += 1;
                }
            }

            if (count == 0) {
                toggleChecklistType(note, false);
            } else {
                DeleteCheckedDialog.newInstance(count).show(
                        getSupportFragmentManager(),
                        "CONFIRM_DELETE_CHECKED_ITEM_DIALOG_FRAGMENT"
                );
            }
        }
    }

    /**
     * Reached from onConfirmed with request 22, the delete-forever dialog. It reports the baseline
     * note, not a fresh snapshot, with code 7.
     */
    private void
    finishAsDeleted() {
        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_NOTE", note);
        setResult(7, data);
        super.finish();
    }

    /**
     * Reached from onConfirmed with request 21, the restore-backup dialog. It reports the baseline
     * note with code 6.
     */
    private void
    finishAsRestored() {
        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_NOTE", note);
        setResult(6, data);
        super.finish();
    }

    /**
     * Handles the delete menu action, reporting the rebuilt current note with code 2 so the caller
     * receives its latest edits.
     */
    private void
    finishWithDeleteResult() {
        Note note = getCurrentNote();

        if (note == null) {
            AppUtils.requireTrue(false);
        }

        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_NOTE", note);
        setResult(2, data);
        super.finish();
    }

    // Leaving a note that was restored from trash reports it back as untrashed.
    private boolean
    restoreTrashedNote() {
        // True only when the fragment's note is no longer trashed but the baseline still is,
        // meaning restoreNote ran in this activity. The baseline itself is then changed, which
        // also affects later comparisons against it.
        if (!contentFragment.getNote().getPlainNote().isTrashed() && note.getPlainNote().isTrashed()) {
            Intent data = new Intent();
            note.getPlainNote().setTrashed(false);
            note.getPlainNote().setTrashedTimestamp(0L);
            data.putExtra("INTENT_EXTRA_NOTE", note);
            setResult(RESULT_OK, data);
            return true;
        }

        return false;
    }

    /**
     * Sets up the toolbar title field. The keyboard's Next action moves focus to the body, and the
     * font comes from FontCatalog.
     */
    private void
    setupTitleEditor() {
        titleEditText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                contentFragment.focusBody();
                return true;
            }
            return false;
        });
        // The watcher is attached only while the title has focus. Programmatic setText calls, such
        // as those from setTitleText, therefore do not freeze the title; only typing by the user
        // does.
        titleEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                titleEditText.addTextChangedListener(titleWatcher);
            } else {
                titleEditText.removeTextChangedListener(titleWatcher);
            }
        });

        AppUtils.setTypeface(titleEditText, FontCatalog.getTitleFont());

        PlainNote plainNote = note.getPlainNote();

        // The title is frozen if the note is already stored, already has a title, or has a body or
        // attachments. Only a new, fully empty note leaves titleFrozen false, letting the fragment
        // propose a title until the user types one.
        if (AppUtils.isNotePersisted(note)) {
            titleEditText.setText(plainNote.getTitle());
            updateSearchHighlight(titleEditText.getText());
            titleFrozen = true;
        } else if (!AppUtils.isBlank(plainNote.getTitle())) {
            titleEditText.setText(plainNote.getTitle());
            updateSearchHighlight(titleEditText.getText());
            titleFrozen = true;
        } else if (!AppUtils.isBlank(plainNote.getBody()) || !note.getAttachments().isEmpty()) {
            titleFrozen = true;
        }
    }

    /**
     * Each ACTION_DOWN is also forwarded to the content fragment before normal dispatch.
     */
    @Override
    public boolean
    dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar != null) {
                View view = snackbar.getView();
                if (view != null) {
                    // A touch whose y is above the snackbar's top edge dismisses it. Touches on or
                    // below the snackbar reach it normally so its action stays usable.
                    if (ev.getY() < view.getY()) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                }
            }

            contentFragment.dispatchTouchEvent(ev);
        }

        // An IllegalArgumentException from normal dispatch is logged and the event is reported as
        // consumed, so the activity does not crash on it.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.e("NewGenericFragmentActivity", "", e);
            AppUtils.logEvent("NewGenericFragmentActivity", "dispatchTouchEvent", "fatal");
            return true;
        }
    }

    /**
     * Normal exit path, for example from Back. It sets RESULT_OK with the rebuilt note when
     * anything changed, and RESULT_CANCELED otherwise.
     */
    @Override
    public void
    finish() {
        try {
            Note note = getCurrentNote();
            boolean equals = true;

            // A null snapshot means the note and the baseline are both empty, so there is nothing
            // to report.
            if (note == null) {
                 equals = true;
            } else if (AppUtils.isPositive(pauseNoteId)) {
                 equals = false;
            } else {
                // Trash and Backup notes are read-only, so a difference from the baseline is an
                // unexpected state there and is flagged with requireTrue(false).
                if (!this.note.equals(note)) {
                    if (fragmentType == FragmentType.Trash) {
                        AppUtils.requireTrue(false);
                    }

                    if (fragmentType == FragmentType.Backup) {
                        AppUtils.requireTrue(false);
                    }

                    equals = false;
                }
            }

            if (equals) {
                setResult(RESULT_CANCELED);
            } else {
                Intent data = new Intent();
                data.putExtra("INTENT_EXTRA_NOTE", note);
                setResult(RESULT_OK, data);
            }
        } finally {
            WeNoteOptions.setDirty(false);
        }

        super.finish();
    }

    /**
     * Called back with the current state converted by toggleChecklistType, passing keepChecked
     * false.
     */
    @Override
    public void
    saveNoteAndRefresh() {
        Note note = getNoteSnapshot(false);

        AppUtils.requireTrue(note != null);

        toggleChecklistType(note, false);
    }

    /**
     * Same as saveNoteAndRefresh, but passes keepChecked true to toggleChecklistType.
     */
    @Override
    public void
    saveNoteAsChecklist() {
        Note note = getNoteSnapshot(false);

        AppUtils.requireTrue(note != null);

        toggleChecklistType(note, true);

        return;
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before loadThemeColors, so views and
        // resolved attributes use the chosen theme.
        applyTheme(this);

        super.onCreate(savedInstanceState);
        // Raised for the life of the screen; finish and finishCancel clear it in their finally
        // blocks.
        WeNoteOptions.setDirty(true);
        loadThemeColors();

        Bundle bundle = getIntent().getExtras();
        Note note = bundle.getParcelable("INTENT_EXTRA_NOTE");

        // A copy is kept so that edits made to the fragment's note do not change the baseline used
        // in comparisons.
        this.note = note.copy();

        if (savedInstanceState != null) {
            titleFrozen = savedInstanceState.getBoolean("TITLE_FREEZE_KEY");
            pauseNoteId = savedInstanceState.getLong("ON_PAUSE_ID_KEY", 0);
            fragmentType = savedInstanceState.getParcelable("FRAGMENT_TYPE_KEY");
            doubleTapToEdit = savedInstanceState.getBoolean("DOUBLE_TAP_TO_EDIT_KEY");
        } else {
            fragmentType = bundle.getParcelable("INTENT_EXTRA_FRAGMENT_TYPE");
            // Read mode with double tap to edit applies only when the option is on and a stored
            // note is opened from Notes or Archive. A new note, or one from Trash or Backup, opens
            // directly editable.
            if (WeNoteOptions.isDoubleTapToEdit()) {
                boolean flag;

                if (AppUtils.isNotePersisted(this.note)) {
                    if (fragmentType == FragmentType.Notes || fragmentType == FragmentType.Archive) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }

                doubleTapToEdit = flag;
            }
            else {
                doubleTapToEdit = false;
            }
        }

        setContentView(R.layout.new_note_fragment_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        titleEditText = toolbar.findViewById(R.id.title_edit_text);
        doubleTapView = toolbar.findViewById(R.id.double_tap_to_edit_view);
        readonlyView = toolbar.findViewById(R.id.readonly_view);

        setupTitleEditor();

        // The fragment is created only on a fresh start. After recreation the fragment manager has
        // already restored it in R.id.content, so it is only looked up.
        if (savedInstanceState == null) {
            PlainNote.Type type = note.getPlainNote().getType();

            if (type == PlainNote.Type.Text) {
                contentFragment = NoteEditFragment.newInstance(bundle);
            } else {
                AppUtils.requireTrue(type == PlainNote.Type.Checklist);
                contentFragment = NewChecklistFragment.newInstance(bundle);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, (Fragment) contentFragment);
            transaction.commit();
        } else {
            contentFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }

        // The menu does not exist yet at this point, so only the title and overlay views change.
        // onCreateOptionsMenu repeats both calls once the items are found.
        updateMenuForType(fragmentType);
        updateDoubleTapView(doubleTapToEdit);

        viewModel = ViewModelProviders.of(this).get(TimestampViewModel.class);
        viewModel.getTimestamp().observe(this, noteIdObserver);
    }

    /**
     * Caches every item so that updateMenuForType and onPrepareOptionsMenu can change them later.
     * All items are assigned together, which is why updateMenuForType checks only pinItem for
     * null.
     */
    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_generic_menu, menu);

        editItem = menu.findItem(R.id.action_edit);
        pinItem = menu.findItem(R.id.action_pin);
        checkItem = menu.findItem(R.id.action_check);
        lockItem = menu.findItem(R.id.action_lock);
        stickItem = menu.findItem(R.id.action_stick);
        shareItem = menu.findItem(R.id.action_share);
        checkboxesItem = menu.findItem(R.id.action_checkboxes);
        archiveItem = menu.findItem(R.id.action_archive);
        deleteItem = menu.findItem(R.id.action_delete);
        cancelItem = menu.findItem(R.id.action_cancel);
        restoreItem = menu.findItem(R.id.action_restore);
        deleteForeverItem = menu.findItem(R.id.action_delete_forever);
        restoreBackupItem = menu.findItem(R.id.action_restore_backup);

        updateMenuForType(fragmentType);
        updateDoubleTapView(doubleTapToEdit);

        return true;
    }

    /**
     * Each action is logged with its menu id name after the handler runs. Ids not listed here go
     * to the superclass.
     */
    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_archive: {
                finishByArchiveState();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_archive");
                return true;
            }

            case R.id.action_cancel: {
                finishCancel();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_cancel");
                return true;
            }

            case R.id.action_check: {
                toggleCheckAll();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_check");
                return true;
            }

            case R.id.action_checkboxes: {
                deleteCheckedItems();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_checkboxes");
                return true;
            }

            case R.id.action_delete: {
                finishWithDeleteResult();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_delete");
                return true;
            }

            case R.id.action_delete_forever: {
                showDeleteForeverDialog();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_delete_forever");
                return true;
            }

            case R.id.action_edit: {
                editNote();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_edit");
                return true;
            }

            case R.id.action_lock: {
                lockNote();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_lock");
                return true;
            }

            case R.id.action_pin: {
                pinNote();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_pin");
                return true;
            }

            case R.id.action_restore: {
                restoreNote(true);
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_restore");
                return true;
            }

            case R.id.action_restore_backup: {
                showRestoreBackupDialog();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_restore_backup");
                return true;
            }

            case R.id.action_share: {
                shareNote();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_share");
                return true;
            }

            case R.id.action_stick: {
                stickNote();
                AppUtils.logEvent("NewGenericFragmentActivity", "menu", "action_stick");
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Full snapshot built on the fragment's live note. It returns null when both it and the
     * baseline are empty.
     */
    private Note
    getCurrentNote() {
        return buildNote(true, false);
    }

    /**
     * Same as getCurrentNote but built on a copy of the fragment's note. This is used for the
     * background save in onPause.
     */
    private Note
    getCopiedNote() {
        return buildNote(true, true);
    }

    @Override
    public void
    onPause() {
        super.onPause();

        // A finishing activity is skipped here because finish() and the other finish paths already
        // report the note to the caller.
        if (isFinishing()) {
            return ;
        }

        // Uses the same change test as finish(). Any difference, or an earlier pause save, queues
        // a SaveNoteTask on the DatabaseSync executor.
        Note note = getCopiedNote();
        boolean equals = true;

        if (note == null) {
             equals = true;
        } else if (AppUtils.isPositive(pauseNoteId)) {
             equals = false;
        } else {
            if (!this.note.equals(note)) {
                if (fragmentType == FragmentType.Trash) {
                    AppUtils.requireTrue(false);
                }

                if (fragmentType == FragmentType.Backup) {
                    AppUtils.requireTrue(false);
                }

                equals = false;
            }
        }

        if (!equals) {
            DatabaseSync.getExecutor().execute(new SaveNoteTask(viewModel, note));
        }
    }

    /**
     * Sets item titles from the fragment's live note each time the menu is shown. Pin, check,
     * lock, checkboxes and archive all flip between their two labels.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        PlainNote plainNote = contentFragment.getNote().getPlainNote();

        if (pinItem != null) {
            if (plainNote.isPinned()) {
                pinItem.setTitle(getString(R.string.action_unpin));
            } else {
                pinItem.setTitle(getString(R.string.action_pin));
            }
        }

        if (deleteItem != null) {
            // Delete and archive are hidden while the baseline note is not stored, since there is
            // nothing to delete or archive yet.
            if (!AppUtils.isNotePersisted(this.note)) {
                deleteItem.setVisible(false);
            }
        }

        // A text note uses the single check or uncheck label. A checklist uses the check-all or
        // uncheck-all label.
        if (checkItem != null) {
            if (plainNote.isChecked()) {
                if (plainNote.getType() == PlainNote.Type.Text) {
                    checkItem.setTitle(getString(R.string.action_uncheck));
                } else {
                    checkItem.setTitle(getString(R.string.action_uncheck_all));
                }
            } else {
                if (plainNote.getType() == PlainNote.Type.Text) {
                    checkItem.setTitle(getString(R.string.action_check));
                } else {
                    checkItem.setTitle(getString(R.string.action_check_all));
                }
            }
        }

        if (lockItem != null) {
            if (contentFragment.isLocked()) {
                lockItem.setTitle(getString(R.string.action_unlock));
            } else {
                lockItem.setTitle(getString(R.string.action_lock));
            }
        }

        if (stickItem != null) {
        }


        if (checkboxesItem != null) {
            if (plainNote.getType() == PlainNote.Type.Text) {
                checkboxesItem.setTitle(getString(R.string.action_checkboxes));
            } else {
                checkboxesItem.setTitle(getString(R.string.action_hide_checkboxes));
            }
        }

        if (archiveItem != null) {
            if (!AppUtils.isNotePersisted(note)) {
                archiveItem.setVisible(false);
            } else if (plainNote.isArchived()) {
                archiveItem.setTitle(getString(R.string.action_unarchive));
            } else {
                archiveItem.setTitle(getString(R.string.action_archive));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves exactly the four fields that onCreate reads back from a non-null savedInstanceState.
     */
    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TITLE_FREEZE_KEY", titleFrozen);
        outState.putLong("ON_PAUSE_ID_KEY", pauseNoteId);
        outState.putParcelable("FRAGMENT_TYPE_KEY", fragmentType);
        outState.putBoolean("DOUBLE_TAP_TO_EDIT_KEY", doubleTapToEdit);
    }

    /**
     * The fragment gets the first chance at Back. A true return means it handled the press, so the
     * activity does not finish.
     */
    @Override
    public void
    onBackPressed() {
        if (contentFragment.handleBackPressed()) {
            return ;
        }

        super.onBackPressed();
    }

    public void
    clearTitleFocus() {
        titleEditText.clearFocus();
    }

    @Override
    public void
    showMessageCode(int code) {
        MessageHelper.showMessage(this, code);
    }

    /**
     * Switches the screen from Trash to Notes so the note becomes editable again. showMessage is
     * false when the call comes from the read-only snackbar's Restore action.
     */
    private void
    restoreNote(boolean showMessage) {
        fragmentType = FragmentType.Notes;
        updateMenuForType(fragmentType);
        contentFragment.restoreFromTrash(showMessage);
    }

    /**
     * Shows or hides the edit item and the overlay view. It also attaches or removes the listener
     * that reacts to taps on the overlay.
     */
    private void
    updateDoubleTapView(boolean isDoubleTapToEdit) {
        if (isDoubleTapToEdit) {
            if (editItem != null) {
                editItem.setVisible(true);
            }

            doubleTapView.setVisibility(View.VISIBLE);

            // One listener serves both click and touch events, and it is given the hint runnable
            // and the edit callback defined below.
            DoubleTapListener listener = new DoubleTapListener(
                    titleEditText,
                    doubleTapRunnable,
                    editCallback);
            doubleTapView.setOnClickListener(listener);
            doubleTapView.setOnTouchListener(listener);
        } else {
            if (editItem != null) {
                editItem.setVisible(false);
            }

            doubleTapView.setVisibility(View.GONE);
            doubleTapView.setOnClickListener(null);
            doubleTapView.setOnTouchListener(null);
        }
    }

    /**
     * Highlights the search keyword stored on the baseline note. It does nothing when the keyword
     * or the text is blank.
     */
    private void
    updateSearchHighlight(Editable editable) {
        String searchedKeyword = note.getPlainNote().getSearchedKeyword();

        if (AppUtils.isBlank(searchedKeyword)) {
            return ;
        }

        if (AppUtils.isBlank(editable.toString())) {
            return ;
        }

        // Old highlights are cleared before adding new ones, so repeated calls do not stack spans.
        if (editable instanceof Spannable) {
            AppUtils.clearHighlights(editable);
            AppUtils.highlightKeyword(
                    editable,
                    searchedKeyword,
                    highlightColor);
        }
    }

    private void
    applyTheme(Context context) {
        int resId = ThemeHelper.getThemeStyleFor(ThemeType.Main, context);
        context.setTheme(resId);
    }

    /**
     * Passed to DoubleTapListener; shows the double-tap hint snackbar.
     */
    private class DoubleTapRunnable implements Runnable {
        @Override
        public void
        run() {
            showDoubleTapHint();
        }
    }

    /**
     * Passed to DoubleTapListener; switches the note to edit mode through editNote.
     */
    private class EditCallbackImpl implements EditRequestListener {
        @Override
        public void
        edit() {
            editNote();
        }
    }

    /**
     * Trash and Backup disable the title and show the read-only overlay. Trash offers only restore
     * and delete forever; Backup offers only restore backup. Notes and Archive show the same
     * editing items. Any other type is flagged with requireTrue(false).
     */
    private void
    updateMenuForType(FragmentType type) {
        if (type == FragmentType.Trash) {
            titleEditText.setEnabled(false);
            updateTitleStrikethrough();

            // Items are null before onCreateOptionsMenu, so only the views change on that first
            // call.
            if (pinItem != null) {
                pinItem.setVisible(false);
                checkItem.setVisible(false);
                lockItem.setVisible(false);
                stickItem.setVisible(false);
                shareItem.setVisible(false);
                checkboxesItem.setVisible(false);
                archiveItem.setVisible(false);
                deleteItem.setVisible(false);
                cancelItem.setVisible(false);
                restoreItem.setVisible(true);
                deleteForeverItem.setVisible(true);
                restoreBackupItem.setVisible(false);
            }

            // While the overlay is visible, a tap on the read-only area shows why it cannot be
            // edited.
            readonlyView.setVisibility(View.VISIBLE);
            readonlyView.setOnClickListener((view) -> {
                showReadonlyMessage();
            });
        } else if (type == FragmentType.Notes) {
            titleEditText.setEnabled(true);
            updateTitleStrikethrough();

            if (pinItem != null) {
                pinItem.setVisible(true);
                checkItem.setVisible(true);
                lockItem.setVisible(true);
                stickItem.setVisible(true);
                shareItem.setVisible(true);
                checkboxesItem.setVisible(true);
                archiveItem.setVisible(true);
                deleteItem.setVisible(true);
                cancelItem.setVisible(true);
                restoreItem.setVisible(false);
                deleteForeverItem.setVisible(false);
                restoreBackupItem.setVisible(false);
            }

            readonlyView.setVisibility(View.GONE);
            readonlyView.setOnClickListener(null);
        } else if (type == FragmentType.Archive) {
            titleEditText.setEnabled(true);
            updateTitleStrikethrough();

            if (pinItem != null) {
                pinItem.setVisible(true);
                checkItem.setVisible(true);
                lockItem.setVisible(true);
                stickItem.setVisible(true);
                shareItem.setVisible(true);
                checkboxesItem.setVisible(true);
                archiveItem.setVisible(true);
                deleteItem.setVisible(true);
                cancelItem.setVisible(true);
                restoreItem.setVisible(false);
                deleteForeverItem.setVisible(false);
                restoreBackupItem.setVisible(false);
            }

            readonlyView.setVisibility(View.GONE);
            readonlyView.setOnClickListener(null);
        } else if (type == FragmentType.Backup) {
            titleEditText.setEnabled(false);
            updateTitleStrikethrough();

            if (pinItem != null) {
                pinItem.setVisible(false);
                checkItem.setVisible(false);
                lockItem.setVisible(false);
                stickItem.setVisible(false);
                shareItem.setVisible(false);
                checkboxesItem.setVisible(false);
                archiveItem.setVisible(false);
                deleteItem.setVisible(false);
                cancelItem.setVisible(false);
                restoreItem.setVisible(false);
                deleteForeverItem.setVisible(false);
                restoreBackupItem.setVisible(true);
            }

            readonlyView.setVisibility(View.VISIBLE);
            readonlyView.setOnClickListener((view) -> {
                showReadonlyMessage();
            });
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * Request 21 comes from showRestoreBackupDialog and request 22 from showDeleteForeverDialog;
     * any other id is flagged.
     */
    @Override
    public void
    onConfirmed(int requestId) {
        if (requestId == 21) {
            finishAsRestored();
        } else if (requestId == 22) {
            finishAsDeleted();
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * Converts the note between text and checklist in place, then replaces the content fragment
     * with a new one of the matching type. Text is parsed into checklist items carrying the note's
     * checked flag and stored as JSON. A checklist is turned into text by checklistsToTextFiltered
     * with keepChecked.
     */
    private void
    toggleChecklistType(Note note, boolean keepChecked) {
        PlainNote plainNote = note.getPlainNote();
        String plainBody = plainNote.getPlainBody();
        boolean checked = plainNote.isChecked();
        String body;

        if (plainNote.getType() == PlainNote.Type.Text) {
            List<Checklist> checklists = AppUtils.parseChecklistsText(plainBody, checked);
            body = AppUtils.checklistsToJson(checklists);
            plainNote.setType(PlainNote.Type.Checklist);
        } else {
            body = AppUtils.checklistsToTextFiltered(plainNote.getChecklists(), keepChecked);
            plainNote.setType(PlainNote.Type.Text);
        }

        // A locked note keeps its body encrypted, the same rule buildNote applies.
        if (plainNote.isLocked()) {
            plainNote.setBody(PasswordHelper.encrypt(body));
        } else {
            plainNote.setBody(body);
        }

        // The search string is rebuilt from the new type and body so it matches the converted
        // content.
        String shareText = AppUtils.buildShareText(
                plainNote.getType(), plainNote.isLocked(), plainNote.getTitle(), plainNote.getBody());
        plainNote.setSearchedString(shareText);

        PlainNote.Type type = plainNote.getType();
        Bundle bundle = getIntent().getExtras();

        // The new fragment reads its note from this bundle, so the converted note must be put in
        // first.
        bundle.putParcelable("INTENT_EXTRA_NOTE", note);

        if (type == PlainNote.Type.Text) {
            contentFragment = NoteEditFragment.newInstance(bundle);
        } else {
            AppUtils.requireTrue(type == PlainNote.Type.Checklist);
            contentFragment = NewChecklistFragment.newInstance(bundle);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, (Fragment) contentFragment);
        transaction.commit();
    }

    public String
    getTitleText() {
        return titleEditText.getText().toString();
    }

    /**
     * Called from outside the activity to propose a title. It is ignored once titleFrozen is set,
     * and it reapplies the search highlight to the new text.
     */
    public void
    setTitleText(String title) {
        if (titleFrozen) {
            return ;
        }

        titleEditText.setText(title);
        Editable editable = titleEditText.getText();
        updateSearchHighlight(editable);
    }

    /**
     * Shows a long snackbar over the content. An action is added only when listener is not null,
     * in which case labelId is its label. Only needAction snackbars are remembered for later
     * dismissal.
     */
    public void
    showSnackbar(String message, int labelId, boolean needAction, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.content), message, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(snackbarActionColor);

        if (listener != null) {
            snackbar.setAction(labelId, listener);
        }

        snackbar.show();

        if (needAction) {
            this.snackbar = snackbar;
        } else {
            this.snackbar = null;
        }
    }

    /**
     * A single TypedValue is reused; each color is read from data right after its attribute is
     * resolved.
     */
    private void
    loadThemeColors() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();

        theme.resolveAttribute(R.attr.primaryTitleTextColor, typedValue, true);
        primaryTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.secondaryTitleTextColor, typedValue, true);
        secondaryTextColor = typedValue.data;
        theme.resolveAttribute(R.attr.snackbarActionTextColor, typedValue, true);
        snackbarActionColor = typedValue.data;
        theme.resolveAttribute(R.attr.titleHighlightColor, typedValue, true);
        highlightColor = typedValue.data;
    }

    /**
     * In Trash and Backup the title is always drawn in the secondary color. Elsewhere, checked
     * uses the secondary color and unchecked uses the primary. Strikethrough follows the checked
     * flag in every case.
     */
    private void
    updateTitleStrikethrough() {
        Note note = contentFragment.getNote();

        if (note == null) {
            return;
        }

        if (fragmentType == FragmentType.Trash || fragmentType == FragmentType.Backup) {
            if (note.getPlainNote().isChecked()) {
                titleEditText.setTextColor(secondaryTextColor);
                // OR sets the strikethrough flag and AND with its complement clears it. Other
                // paint flags on the title are left as they are.
                titleEditText.setPaintFlags(
                        titleEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleEditText.setTextColor(secondaryTextColor);
                titleEditText.setPaintFlags(
                        titleEditText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        } else {
            if (note.getPlainNote().isChecked()) {
                titleEditText.setTextColor(secondaryTextColor);
                titleEditText.setPaintFlags(
                        titleEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                titleEditText.setTextColor(primaryTextColor);
                titleEditText.setPaintFlags(
                        titleEditText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * With checkEmpty false, the empty-draft check in buildNote is skipped, so the result is never
     * null.
     */
    private Note
    getNoteSnapshot(boolean checkEmpty) {
        return buildNote(checkEmpty, false);
    }

    /**
     * Writes the toolbar title and the fragment's body into a Note and returns it. When
     * isClonedSnapshot is false, the fragment's own note object is changed. With
     * retainDraftWhenEmpty true, a fully empty result falls back to the baseline, and null is
     * returned if that is empty too.
     */
    private Note
    buildNote(boolean retainDraftWhenEmpty, boolean isClonedSnapshot) {
        Note result;

        if (isClonedSnapshot) {
            result = contentFragment.getNote().copy();
        } else {
            result = contentFragment.getNote();
        }
        PlainNote resultPlainNote = result.getPlainNote();
        PlainNote.Type noteType = resultPlainNote.getType();
        String title = getTitleText();
        String body;

        // A text body comes from the fragment's editor. A checklist body is the fragment note's
        // items serialized to JSON.
        if (noteType == PlainNote.Type.Text) {
            body = contentFragment.getBodyText();
        } else {
            AppUtils.requireTrue(noteType == PlainNote.Type.Checklist);
            List<Checklist> cloneList = contentFragment.getNote().getPlainNote().getChecklists();
            body = AppUtils.checklistsToJson(cloneList);
        }

        if (retainDraftWhenEmpty) {
            List<Attachment> attachments = result.getAttachments();
            List<Recording> recordings = result.getRecordings();


            // Title, body, attachments and recordings must all be empty to fall back. For example,
            // clearing every field of a stored note yields the baseline's content instead of an
            // empty note.
            if (AppUtils.isBlank(title) && AppUtils.isBlank(body) && attachments.isEmpty() && recordings.isEmpty()) {
                noteType = note.getPlainNote().getType();
                title = note.getPlainNote().getTitle();
                body = note.getPlainNote().getPlainBody();
                attachments = note.getAttachments();
                recordings = note.getRecordings();
            }

            if (AppUtils.isBlank(title) && AppUtils.isBlank(body) && attachments.isEmpty() && recordings.isEmpty()) {
                return null;
            }

            result.setAttachments(attachments);
            result.setRecordings(recordings);
        }

        // Type, title and lock state always come from the current screen or the fallback. The body
        // is encrypted when the fragment reports the note as locked.
        resultPlainNote.setType(noteType);
        resultPlainNote.setTitle(title);
        resultPlainNote.setLocked(contentFragment.isLocked());
        if (resultPlainNote.isLocked()) {
            resultPlainNote.setBody(PasswordHelper.encrypt(body));
        } else {
            resultPlainNote.setBody(body);
        }

        String shareText = AppUtils.buildShareText(
                resultPlainNote.getType(),
                resultPlainNote.isLocked(),
                resultPlainNote.getTitle(),
                resultPlainNote.getBody());
        resultPlainNote.setSearchedString(shareText);

        // The modified time is stamped only on the checked path, and only when Note.isModified
        // reports a difference from the baseline.
        if (retainDraftWhenEmpty && Note.isModified(note, result)) {
            long timestamp = System.currentTimeMillis();
            result.getPlainNote().setModifiedTimestamp(timestamp);
        }

        // A note saved during a pause carries that id from then on, even when the baseline had
        // none.
        if (AppUtils.isPositive(pauseNoteId)) {
            result.getPlainNote().setId(pauseNoteId);
        }

        return result;
    }


    private void
    stickNote() {
        contentFragment.showStickyIconDialog();
    }

    private void
    shareNote() {
        contentFragment.shareNote();
    }

    private void
    lockNote() {
        contentFragment.lock();
    }

    private void
    pinNote() {
        contentFragment.togglePinned();
    }

    public void
    showDoubleTapHint() {
        showSnackbar(getString(R.string.double_tap_to_edit), 0, false, null);
    }

    /**
     * Backup shows a plain message. Trash shows a message with a Restore action that calls
     * restoreNote(false); any other type is flagged.
     */
    public void
    showReadonlyMessage() {
        if (fragmentType == FragmentType.Backup) {
            showSnackbar(getString(R.string.cant_edit_in_backup), 0, false, null);
        } else {
            AppUtils.requireTrue(fragmentType == FragmentType.Trash);
            View.OnClickListener listener = (view) -> {
                restoreNote(false);
                AppUtils.logEvent("NewGenericFragmentActivity", "snackbar", "restore");
            };
            int restoreTransId = R.string.action_restore;
            showSnackbar(getString(R.string.cant_edit_in_trash), restoreTransId, false, listener);
        }
    }

    /**
     * Called from outside the activity to switch the screen to read-only Trash mode without
     * finishing.
     */
    public void
    switchToTrash() {
        fragmentType = FragmentType.Trash;
        updateMenuForType(fragmentType);
    }

    public boolean
    isDoubleTapToEdit() {
        return doubleTapToEdit;
    }

    /**
     * Confirming this dialog calls onConfirmed with request 21, which finishes with code 6.
     */
    private void
    showRestoreBackupDialog() {
        int restoreTransId = R.string.restore_this_note_message;
        int restoreTitleTransId = R.string.action_restore_backup;
        GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(
                0,
                restoreTransId,
                restoreTitleTransId,
                android.R.string.cancel,
                21);
        dialog.show(getSupportFragmentManager(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
    }

    /**
     * The message uses the plural form for one note. Confirming calls onConfirmed with request 22,
     * which finishes with code 7.
     */
    public void
    showDeleteForeverDialog() {
        String message = getResources().getQuantityString(R.plurals.delete_forever_template, 1, 1);

        GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(
                null,
                message,
                getString(R.string.delete),
                getString(android.R.string.cancel),
                22);
        dialog.show(getSupportFragmentManager(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
    }

    public void
    focusTitle() {
        titleEditText.requestFocus();
    }

    /**
     * Reports the rebuilt current note with code 4.
     */
    public void
    finishWithArchiveResult() {
        Note note = getCurrentNote();

        if (note == null) {
            AppUtils.requireTrue(false);
        }

        Intent data = new Intent();
        data.putExtra("INTENT_EXTRA_NOTE", note);
        setResult(4, data);
        super.finish();
    }

    /**
     * When the title has focus, returns its selection range tagged as Title with index -1;
     * otherwise returns null.
     */
    public FocusedInfo
    getFocusedInfo() {
        if (titleEditText.isFocused()) {
            Focused focused = Focused.newInstance(
                    titleEditText.getSelectionStart(), titleEditText.getSelectionEnd());
            return FocusedInfo.newInstance(FocusedInfo.Type.Title, -1, focused);
        }

        return null;
    }

    public boolean
    isTitleFrozen() {
        return titleFrozen;
    }

    /**
     * Dismisses any remembered snackbar, hides the double-tap overlay and takes the fragment out
     * of read mode. The flag stays false from then on, including across recreation.
     */
    public void
    editNote() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        doubleTapToEdit = false;
        updateDoubleTapView(doubleTapToEdit);
        contentFragment.setReadMode(doubleTapToEdit);
    }

    /**
     * Reapplies the title strikethrough and color, but only when the fragment and its note exist.
     * Otherwise it logs an event and returns.
     */
    public void
    refreshUi() {
        if (contentFragment == null) {
            AppUtils.logEvent("NewGenericFragmentActivity", "updateUIBasedOnCheck", "fatal_0");
            return;
        }

        if (contentFragment.getNote() == null) {
            AppUtils.logEvent("NewGenericFragmentActivity", "updateUIBasedOnCheck", "fatal_1");
            return;
        }

        updateTitleStrikethrough();
    }

    /**
     * Attached only while the title has focus. Any edit the user makes freezes the title and
     * refreshes the keyword highlight.
     */
    private class TitleTextWatcher implements TextWatcher {
        @Override
        public void
        beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void
        onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void
        afterTextChanged(Editable editable) {
            titleFrozen = true;
            updateSearchHighlight(editable);
        }
    }

    /**
     * Receives values from the view model's timestamp LiveData. Null and non-positive values are
     * ignored, and a positive value such as 42 becomes pauseNoteId.
     */
    private class NoteIdObserver implements Observer<Long> {
        @Override
        public void
        onChanged(Long noteId) {
            if (noteId == null) {
                return ;
            }

            if (AppUtils.isPositive(noteId)) {
                pauseNoteId = noteId;
            }
        }
    }
}
