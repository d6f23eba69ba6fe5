/*
 * Shows the notes stored in one backup database in three sections (plain, archived, trashed), and
 * lets the user open a note or select several and hand them to BackupUtils.restoreNotesAsync.
 * Notes arrive from an activity-scoped SearchViewModel through NotesObserver into setNotes.
 * setNotes sorts them, filters them by the current search keyword, splits them into the section
 * lists and pushes only the differences to the adapter, diffing against a snapshot of the previous
 * state. Selection runs inside an action mode owned by BackupViewFragmentActivity, driven by
 * SectionClickListener and ActionModeCallback. Locked notes first load the backup's password and
 * go through a password dialog, whose result comes back through onPasswordResult keyed by request
 * code.
 */
package com.meltevia.wenote.backup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.SimpleItemAnimator;

import androidx.appcompat.view.ActionMode;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.SearchViewModel;
import com.meltevia.wenote.model.SearchViewModelFactory;
import com.meltevia.wenote.model.StatusViewModel;
import com.meltevia.wenote.note.CompactGridSpanSizeLookup;
import com.meltevia.wenote.note.GridSpanSizeLookup;
import com.meltevia.wenote.note.NoteListAdapter;
import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.note.NoteSectionListener;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.repository.PasswordLiveDataSource;
import com.meltevia.wenote.search.NotesDiff;
import com.meltevia.wenote.search.SearchView;

import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends Fragment implements NoteListView,
        NoteAdapterHost, NoteLayoutHost, InputPasswordListener
{
    /**
     * Request code for the note editor; onActivityResult handles only results that carry this
     * code.
     */
    private static final int EDIT_NOTE_CODE = 1;
    /**
     * The password request codes tell onPasswordResult which flow to resume: opening a note (10)
     * or restoring the selection (21).
     */
    private static final int EDIT_PASSWORD_REQ_CODE = 10;
    private static final int RESTORE_PASSWORD_REQ_CODE = 21;

    private RecyclerView recyclerView;
    private Backup backup;
    /**
     * Holds the three sections in the order notes, archive, trash, which is also the order in
     * which their items appear in the list.
     */
    SectionedRecyclerViewAdapter adapter;

    private NoteSection notesSection, archiveSection, trashSection;

    /**
     * Whether the linear layout currently shows compact rows; updateLayoutManager compares it with
     * the chosen layout to decide when rows must be rebound.
     */
    private boolean compactList;

    /**
     * Theme colours read in onCreate: the first is put on the status bar while action mode runs,
     * and the second restores the bar afterwards.
     */
    private int statusBarColor, primaryDarkColor;

    private SearchViewModel backupViewModel;
    private StatusViewModel listViewModel;

    /**
     * Every note last delivered, before keyword filtering, so a sort change can rebuild the
     * sections without a new query.
     */
    private final List<Note> allNotes = new ArrayList<>();
    /**
     * These are the lists getSectionNotes returns to the sections. setNotes clears and refills
     * them in place, so the sections keep holding the same list objects.
     */
    private final List<Note> notesList = new ArrayList<>();
    private final List<Note> archivedNotes = new ArrayList<>();
    private final List<Note> trashedNotes = new ArrayList<>();
    private final NoteSectionListener sectionListener = new SectionClickListener();
    private final NotesObserver notesObserver = new NotesObserver();

    /**
     * State as of the last snapshotNotes call, used as the old side of the next NotesDiff; the
     * boolean, state and keyword fields below belong to the same snapshot.
     */
    private final List<Note> previousNotes = new ArrayList<>();
    private final List<Note> previousArchivedNotes = new ArrayList<>();
    private final List<Note> previousTrashedNotes = new ArrayList<>();

    private boolean archiveEnabled, trashEnabled;
    private Section.State notesLoadState;
    private Section.State archiveLoadState;
    private Section.State trashLoadState;

    /**
     * Keyword captured by the last snapshot, not the live search box text.
     */
    private String searchKeyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveThemeColors();

        Bundle args = getArguments();
        // The backup comes from the arguments set through newInstance; its database file is what
        // the view model factory and the password lookups read from.
        backup = args.getParcelable("INTENT_EXTRA_BACKUP");
        String databaseFile = BackupUtils.getBackupDatabaseFile(backup);

        FragmentActivity activity = getActivity();
        SearchViewModelFactory backupViewModelFactory = new SearchViewModelFactory(databaseFile);
        // Both view models are scoped to the activity. An existing SearchViewModel is therefore
        // returned as it is, and the factory's database file only matters the first time one is
        // created.
        backupViewModel = ViewModelProviders.of(activity, backupViewModelFactory).get(SearchViewModel.class);
        listViewModel = ViewModelProviders.of(activity).get(StatusViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.backup_view_fragment, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        adapter = new NoteListAdapter();
        // Each section gets the empty-section layout; its type decides which list getSectionNotes
        // hands it.
        notesSection = new NoteSection(this, R.layout.backup_empty_section, NoteSection.Type.Notes);
        archiveSection = new NoteSection(this, R.layout.backup_empty_section, NoteSection.Type.Archive);
        trashSection = new NoteSection(this, R.layout.backup_empty_section, NoteSection.Type.Trash);

        adapter.addSection(notesSection);
        adapter.addSection(archiveSection);
        adapter.addSection(trashSection);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new NoteItemDecoration());
        // initialize sections
        notesSection.setState(Section.State.LOADING);
        // Notes stay LOADING until the first delivery. Archive and trash start LOADED because
        // setNotes requires them to be LOADED before diffing.
        archiveSection.setState(Section.State.LOADED);
        trashSection.setState(Section.State.LOADED);
        notesSection.setHasHeader(false);
        archiveSection.setHasHeader(false);
        trashSection.setHasHeader(false);
        // With notes still LOADING, this installs a plain LinearLayoutManager; the chosen layout
        // is applied once notes are loaded.
        updateLayoutManager();
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are turned off, so items that DiffUtil reports as changed are redrawn
        // in place rather than cross-faded.
        itemAnimator.setSupportsChangeAnimations(false);
        // Records the empty lists and the LOADING state as the baseline for the first diff.
        snapshotNotes();

        // Clearing earlier observers before observing keeps a recreated view from registering a
        // second observer on the same activity-scoped LiveData.
        backupViewModel.getNotes().removeObservers(this);
        backupViewModel.getNotes().observe(this, notesObserver);
        // Resets the keyword held by the view model, so a new view starts without a query.
        backupViewModel.setKeyword(null);

        listViewModel.getLoading().removeObservers(this);
        // Loading and message events come from the shared StatusViewModel, the same one passed to
        // BackupUtils.restoreNotesAsync.
        listViewModel.getLoading().observe(this, this::setLoading);
        listViewModel.getMessage().removeObservers(this);
        listViewModel.getMessage().observe(this, message -> {
            getBackupActivity().showMessage(message);
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != EDIT_NOTE_CODE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only result code 6 from the editor leads to a restore; any other result is ignored.
        if (resultCode != 6) {
            return;
        }

        handleNoteResult(data);
    }

    /**
     * The bundle must carry the backup under "INTENT_EXTRA_BACKUP", because onCreate reads it from
     * there.
     */
    public static NotesFragment newInstance(Bundle args) {
        NotesFragment fragment = new NotesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void resolveThemeColors() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        // Reads raw colour values (typedValue.data) rather than resource ids, and reuses one
        // TypedValue for both lookups.
        theme.resolveAttribute(R.attr.actionModeStatusBarColor, typedValue, true);
        statusBarColor = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryDarkColor = typedValue.data;
    }

    /**
     * Picks the layout manager for the current layout option, replacing it only when the kind of
     * manager or the column count differs.
     */
    private void updateLayoutManager() {
        // There is nothing to do before onCreateView has created the list.
        if (recyclerView == null) {
            return;
        }

        // Until notes are LOADED (still LOADING, or EMPTY), a single-column list is used whatever
        // layout is chosen.
        if (notesSection.getState() != Section.State.LOADED) {
            if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            return;
        }

        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        switch (layout) {
            case List: {
                // List and CompactList share LinearLayoutManager, so switching between them keeps
                // the manager and calls notifyDataSetChanged instead, which rebinds every row.
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else if (compactList) {
                    adapter.notifyDataSetChanged();
                }

                compactList = false;
                break;
            }
            case CompactList: {
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else if (!compactList) {
                    adapter.notifyDataSetChanged();
                }

                compactList = true;
                break;
            }
            case Grid: {
                // Reuses the grid when it already has the wanted span count; for example, 2 wanted
                // columns against a current span of 3 builds a new GridLayoutManager. The && keeps
                // getColumnCount from being reached with a linear manager.
                if (GridLayoutManager.class.equals(getLayoutManagerClass())
                        && AppUtils.columnCount(getLayoutType()) == getColumnCount()) {
                    break;
                }

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                        AppUtils.columnCount(getLayoutType()));
                // GridSpanSizeLookup decides each position's span for Grid; CompactGrid uses
                // CompactGridSpanSizeLookup in the same way.
                GridSpanSizeLookup callback = new GridSpanSizeLookup(this, layoutManager);
                layoutManager.setSpanSizeLookup(callback);
                recyclerView.setLayoutManager(layoutManager);
                break;
            }
            case CompactGrid: {
                if (GridLayoutManager.class.equals(getLayoutManagerClass())
                        && AppUtils.columnCount(getLayoutType()) == getColumnCount()) {
                    break;
                }

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                        AppUtils.columnCount(getLayoutType()));
                CompactGridSpanSizeLookup callback = new CompactGridSpanSizeLookup(this, layoutManager);
                layoutManager.setSpanSizeLookup(callback);
                recyclerView.setLayoutManager(layoutManager);
                break;
            }
            case StaggeredGrid: {
                if (StaggeredGridLayoutManager.class.equals(getLayoutManagerClass())
                        && AppUtils.columnCount(getLayoutType()) == getColumnCount()) {
                    break;
                }

                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                        AppUtils.columnCount(getLayoutType()),
                        StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                break;
            }
            default:
                // Reached only for a Layout value that is not handled above.
                AppUtils.requireTrue(false);
        }
    }

    /**
     * Span count of a grid or staggered grid manager, or -1 when there is no manager. Callers
     * check the class first, so updateLayoutManager never reaches the final branch.
     */
    private int getColumnCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }

        if (StaggeredGridLayoutManager.class.equals(layoutManager.getClass())) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }

        if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }

        AppUtils.requireTrue(false);
        return -1;
    }

    /**
     * Compares the exact class. Before any manager is set it returns null, which equals no class
     * literal and so forces a new manager.
     */
    private Class getLayoutManagerClass() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager == null ? null : layoutManager.getClass();
    }

    @Override
    public boolean isLongClickSupported() {
        return true;
    }

    @Override
    public boolean isItemSelected(NoteSection section, int position) {
        return false;
    }

    /**
     * Maps each section to the list setNotes fills for it; the final null only follows the failed
     * requireTrue.
     */
    @Override
    public List<Note> getSectionNotes(NoteSection section) {
        switch (section.getType()) {
            case Notes:
                return notesList;
            case Archive:
                return archivedNotes;
            case Trash:
                return trashedNotes;
            default:
                AppUtils.requireTrue(false);
        }

        return null;
    }

    @Override
    public int getSpacerHeight(NoteSection section) {
        return 0;
    }

    @Override
    public int getHeaderTopPadding(NoteSection section) {
        return 0;
    }

    @Override
    public long getActiveDateTimestamp(NoteSection section) {
        return 0;
    }

    @Override
    public CharSequence getHeaderText(NoteSection section) {
        return null;
    }

    @Override
    public NoteSectionListener getItemListener() {
        return sectionListener;
    }

    private void startSelection() {
        BackupViewFragmentActivity backupActivity = getBackupActivity();
        backupActivity.onActionModeStarted();
    }

    private BackupViewFragmentActivity getBackupActivity() {
        return (BackupViewFragmentActivity) getActivity();
    }

    /**
     * Total number of selected notes across all three sections; zero is what makes finishIfEmpty
     * end action mode.
     */
    private int getSelectedCount() {
        int count = 0;
        count += notesSection.getSelectionCount();
        count += archiveSection.getSelectionCount();
        count += trashSection.getSelectionCount();
        return count;
    }

    /**
     * Collects the selected notes of all three sections, in notes, archive, trash order;
     * restoreBackup and onPasswordResult both read it.
     */
    private List<Note> getAllNotes() {
        List<Note> allNotes = new ArrayList<>();
        allNotes.addAll(notesSection.getSelectedNotes());
        allNotes.addAll(archiveSection.getSelectedNotes());
        allNotes.addAll(trashSection.getSelectedNotes());
        return allNotes;
    }

    /**
     * Returns true after ending action mode when nothing is selected, so callers stop there; false
     * leaves action mode running.
     */
    private boolean finishIfEmpty() {
        if (getSelectedCount() > 0) {
            return false;
        }

        BackupViewFragmentActivity backupActivity = getBackupActivity();
        backupActivity.finishActionMode();
        return true;
    }

    /**
     * Wraps the single edited note in a list for restoreNotesAsync.
     */
    private void handleNoteResult(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        List<Note> notes = new ArrayList<>();
        notes.add(note);

        BackupUtils.restoreNotesAsync(listViewModel, notes);
    }

    @Override
    public void onLayoutChanged(Layout layout) {
        // Saves the choice under LayoutType.All, the only type this fragment reports, then applies
        // it.
        WeNoteOptions.INSTANCE.setLayout(getLayoutType(), layout);
        updateLayoutManager();
    }

    @Override
    public void onSortChanged(SortInfo sortInfo) {
        WeNoteOptions.INSTANCE.setBackupSortInfo(sortInfo);
        // Passes a copy because setNotes clears allNotes before adding from its argument; passing
        // allNotes itself would leave every section empty.
        setNotes(new ArrayList<>(allNotes));
    }

    @Override
    public LayoutType getLayoutType() {
        return LayoutType.All;
    }

    @Override
    public boolean isSelectionMode() {
        BackupViewFragmentActivity backupActivity = getBackupActivity();
        return backupActivity.isActionModeActive();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter() {
        return adapter;
    }

    @Override
    public NoteListView.ReminderDisplayMode getReminderDisplayMode() {
        // Full-width List and CompactList rows show both date and time; the grid layouts show date
        // or time.
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        return layout == Layout.List || layout == Layout.CompactList
                ? NoteListView.ReminderDisplayMode.ACTIVE_DATE_AND_TIME
                : NoteListView.ReminderDisplayMode.ACTIVE_DATE_OR_TIME;
    }

    @Override
    public View.OnClickListener getFooterClickListener() {
        return null;
    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder footer) {
        // A blank keyword means no search is active: the footer stays clickable, shows its icon
        // and the no_notes_in_backup text. Otherwise it is not clickable, hides the icon and
        // reports the keyword as not found.
        String keyword = getSearchedKeyword();
        if (AppUtils.isBlank(keyword)) {
            footer.container.setClickable(true);
            footer.icon.setVisibility(View.VISIBLE);
            footer.label.setText(getString(R.string.no_notes_in_backup));
            return;
        }

        footer.container.setClickable(false);
        footer.icon.setVisibility(View.GONE);
        footer.label.setText(getString(R.string.cannot_find_template, keyword));
    }

    @Override
    public void invalidateSpanAssignments() {
        // Only a StaggeredGridLayoutManager keeps span assignments to invalidate; other managers
        // are left alone.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        }
    }

    public void showLayoutDialog() {
        LayoutType layoutType = getLayoutType();
        Layout layout = WeNoteOptions.INSTANCE.getLayout(layoutType);
        LayoutPickerDialog layoutDialog = LayoutPickerDialog.newInstance(layout);
        // The target fragment is set so that the dialog can reach this fragment through
        // getTargetFragment.
        layoutDialog.setTargetFragment(this, 0);
        layoutDialog.show(getFragmentManager(), "LAYOUT_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "LayoutDialogFragment");
    }

    public void showSortDialog() {
        SortDialogFragment sortDialogFragment = SortDialogFragment
                .newInstance(FragmentType.Backup);
        sortDialogFragment.setTargetFragment(this, 0);
        sortDialogFragment.show(getFragmentManager(), "SORT_INFO_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "SortInfoDialogFragment");
    }

    /**
     * Returns the activity's search text trimmed, or null when it is blank or the host is not a
     * BackupViewFragmentActivity, so both "  " and null mean no search.
     */
    private String getSearchedKeyword() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BackupViewFragmentActivity)) {
            return null;
        }

        BackupViewFragmentActivity backupActivity = (BackupViewFragmentActivity) activity;
        String searchedKeyword = backupActivity.getSearchedKeyword();
        searchedKeyword = AppUtils.trimOrNull(searchedKeyword);
        return AppUtils.isBlank(searchedKeyword) ? null : searchedKeyword;
    }

    @Override
    public boolean isLabelVisible() {
        return true;
    }

    @Override
    public Note getCurrentNote() {
        return null;
    }

    @Override
    public void setCurrentNote(Note note) {
    }

    public void onSearch(SearchView searchView, String query) {
        String searchedKeyword = AppUtils.trimOrNull(query);
        // Only updates the keyword; new results arrive later through NotesObserver into setNotes.
        backupViewModel.setKeyword(searchedKeyword);
    }

    @Override
    public void onPasswordResult(int requestCode, Note note) {
        // The request code picks the flow to resume: 10 opens the note the dialog returns, and 21
        // restores whatever is selected at that moment.
        if (requestCode == EDIT_PASSWORD_REQ_CODE) {
            launchNoteEditor(note);
        } else if (requestCode == RESTORE_PASSWORD_REQ_CODE) {
            List<Note> notes = getAllNotes();
            deleteNotes(notes);
        } else {
            AppUtils.requireTrue(false);
        }
    }

    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }

    /**
     * Passes the notes to BackupUtils.restoreNotesAsync together with the shared StatusViewModel,
     * then asks the activity to end action mode.
     */
    private void deleteNotes(List<Note> notes) {
        BackupUtils.restoreNotesAsync(listViewModel, notes);
        getBackupActivity().finishActionMode();
    }

    /**
     * A single locked note in the selection is enough to require the backup's password first.
     */
    private void restoreBackup() {
        List<Note> allNotes = getAllNotes();
        boolean containsLockedNode = false;
        for (Note note : allNotes) {
            if (note.getPlainNote().isLocked()) {
                containsLockedNode = true;
                break;
            }
        }

        if (containsLockedNode) {
            String databaseFile = BackupUtils.getBackupDatabaseFile(backup);
            PasswordLiveDataSource passwordSource = PasswordLiveDataSource.create(databaseFile);
            // Reads the password stored in the backup database once; when there is none (null), no
            // dialog is shown and the restore does not go ahead.
            AppUtils.observeOnce(passwordSource.getPasswordLiveData(), this, password -> {
                promptRestorePassword(password);
            });
        } else {
            deleteNotes(allNotes);
        }
    }

    /**
     * A locked note needs the password from the backup database before the editor opens; an
     * unlocked one opens at once.
     */
    private void openNote(Note note) {
        if (note.getPlainNote().isLocked()) {
            String databaseFile = BackupUtils.getBackupDatabaseFile(backup);
            PasswordLiveDataSource passwordSource = PasswordLiveDataSource.create(databaseFile);
            AppUtils.observeOnce(passwordSource.getPasswordLiveData(), this, password -> {
                launchEditWithPassword(note, password);
            });
        } else {
            launchNoteEditor(note);
        }
    }

    private void launchEditWithPassword(Note note, Password password) {
        if (password != null) {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Edit, note,
                    this, EDIT_PASSWORD_REQ_CODE, getActivity());
        }
    }

    private void promptRestorePassword(Password password) {
        if (password != null) {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.RestoreBackup, null,
                    this, RESTORE_PASSWORD_REQ_CODE, getActivity());
        }
    }

    private void launchNoteEditor(Note note) {
        AppUtils.requireTrue(note != null);
        Intent intent = new Intent(getContext(), NewGenericFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        // The cast makes putExtra use its Parcelable overload for the fragment type.
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Backup);
        startActivityForResult(intent, EDIT_NOTE_CODE);
    }

    /**
     * Routes taps on note items. Outside action mode, a tap opens the note and a long press starts
     * selection. Inside action mode, both only refresh the title showing the selected count.
     */
    private class SectionClickListener implements NoteSectionListener {
        /**
         * Callback for the action mode started here, kept for as long as this listener lives.
         */
        private ActionModeCallback actionCallback;

        @Override
        public void onItemClicked(NoteSection section, View view, int position) {
            BackupViewFragmentActivity backupActivity = getBackupActivity();
            // In action mode a click does not open the note. It only refreshes the count title, or
            // ends action mode when nothing is left selected.
            if (backupActivity.isActionModeActive()) {
                if (finishIfEmpty()) {
                    return;
                }

                updateSelectionCount();
                return;
            }

            // NoteSection hands over the position within the section.
            Note note = section.getNotes().get(position);
            openNote(note);
        }

        @Override
        public void onItemLongClicked(NoteSection section, View view, int position) {
            BackupViewFragmentActivity backupActivity = getBackupActivity();
            // The first long press opens action mode with a fresh callback; later ones act like
            // clicks and end action mode once nothing is selected.
            if (!backupActivity.isActionModeActive()) {
                actionCallback = new ActionModeCallback();
                backupActivity.startSelectionActionMode(actionCallback);
                startSelection();
            } else if (finishIfEmpty()) {
                return;
            }

            updateSelectionCount();
        }

        @Override
        public void onSelectionCleared() {

        }

        @Override
        public void onItemMoved(int position, int itemCount) {

        }
    }

    /**
     * Action mode whose only handled item restores the selected notes; creating and destroying it
     * swaps the status bar colour.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        // Inflates the action mode menu.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.backup_action_mode_menu, menu);
            BackupViewFragmentActivity backupActivity = getBackupActivity();
            backupActivity.setStatusBarColor(statusBarColor);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        // Handles a click on an action mode item.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_restore_backup:
                    // Returning true marks the item as handled; any other id returns false.
                    restoreBackup();
                    AppUtils.logEvent("BackupViewFragment", "action_mode",
                            "action_restore_backup");
                    return true;
            }

            return false;
        }

        // Called when the action mode ends.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending action mode clears the selection in every section and rebinds all items so
            // that none stay drawn as selected, then restores the normal status bar colour.
            BackupViewFragmentActivity backupActivity = getBackupActivity();
            backupActivity.finishActionMode();
            notesSection.clearSelection();
            archiveSection.clearSelection();
            trashSection.clearSelection();
            adapter.notifyDataSetChanged();
            backupActivity.setStatusBarColor(primaryDarkColor);
        }
    }

    /**
     * Each new list from the view model goes straight to setNotes.
     */
    private class NotesObserver implements Observer<List<Note>> {

        @Override
        public void onChanged(List<Note> notes) {
            setNotes(notes);
        }
    }

    /**
     * Sorts the new notes, keeps only those tagged with the current search keyword and splits them
     * into archive, trash and plain lists. It then sends the difference from the last snapshot to
     * the adapter.
     */
    private void setNotes(List<Note> notes) {
        SortInfo sortInfo = WeNoteOptions.INSTANCE.getBackupSortInfo();
        AppUtils.sortNotes(notes, sortInfo);

        String searchedKeyword = getSearchedKeyword();

        allNotes.clear();
        notesList.clear();
        archivedNotes.clear();
        trashedNotes.clear();

        allNotes.addAll(notes);

        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            // A note whose stored keyword does not match the current keyword is left out of every
            // section, although it stays in allNotes.
            if (!AppUtils.stringsEqual(plainNote.getSearchedKeyword(), searchedKeyword)) {
                continue;
            }

            // Archived is tested first, so a note that is both archived and trashed lands in the
            // archive section.
            if (plainNote.isArchived()) {
                archivedNotes.add(note);
            } else if (plainNote.isTrashed()) {
                trashedNotes.add(note);
            } else {
                notesList.add(note);
            }
        }

        // Section states and headers must be set before the diff, because NotesDiff reads them as
        // the new side.
        updateSectionStates();
        updateLayoutManager();

        // These locals hold the new header flags, while the fields of the same names still hold
        // the values from the last snapshot.
        boolean archiveEnabled = archiveSection.hasHeader();
        boolean trashEnabled = trashSection.hasHeader();
        // These checks always hold here, since updateSectionStates has just set the states.
        AppUtils.requireTrue((notesSection.getState() == Section.State.LOADED
                || notesSection.getState() == Section.State.EMPTY));
        AppUtils.requireTrue(archiveSection.getState() == Section.State.LOADED);
        AppUtils.requireTrue(trashSection.getState() == Section.State.LOADED);
        NotesDiff notesDiff = new NotesDiff(notesList, previousNotes,
                archivedNotes, previousArchivedNotes, trashedNotes, previousTrashedNotes,
                archiveEnabled, this.archiveEnabled, trashEnabled, this.trashEnabled,
                notesSection.getState(), notesLoadState, archiveSection.getState(), archiveLoadState,
                trashSection.getState(), trashLoadState, searchedKeyword,
                this.searchKeyword);
        // Posts only the computed inserts, removals, moves and changes, so the adapter must still
        // reflect the previous snapshot when this runs.
        DiffUtil.calculateDiff(notesDiff).dispatchUpdatesTo(adapter);

        // Must follow the dispatch, so that the next call diffs against what the adapter now
        // shows.
        snapshotNotes();
    }

    // Keeps a copy of the current state to diff against on the next update.
    private void snapshotNotes() {
        // The lists are final, so they are cleared and refilled rather than reassigned.
        previousNotes.clear();
        previousArchivedNotes.clear();
        previousTrashedNotes.clear();

        previousNotes.addAll(Note.copy(notesList));
        previousArchivedNotes.addAll(Note.copy(archivedNotes));
        previousTrashedNotes.addAll(Note.copy(trashedNotes));

        archiveEnabled = archiveSection.hasHeader();
        trashEnabled = trashSection.hasHeader();
        notesLoadState = notesSection.getState();
        archiveLoadState = archiveSection.getState();
        trashLoadState = trashSection.getState();
        // Stores the live search keyword, so that a change of query alone shows up in the next
        // diff.
        searchKeyword = getSearchedKeyword();
    }

    private void updateSectionStates() {
        // The notes section never shows a header; archive and trash get one only when they hold
        // notes.
        notesSection.setHasHeader(false);

        if (archivedNotes.isEmpty()) {
            archiveSection.setHasHeader(false);
        } else {
            archiveSection.setHasHeader(true);
        }

        if (trashedNotes.isEmpty()) {
            trashSection.setHasHeader(false);
        } else {
            trashSection.setHasHeader(true);
        }

        // The state is EMPTY only when all three lists are empty; for example, one trashed note
        // and nothing else keeps the notes section LOADED.
        if (notesList.isEmpty() && archivedNotes.isEmpty() && trashedNotes.isEmpty()) {
            notesSection.setState(Section.State.EMPTY);
        } else {
            notesSection.setState(Section.State.LOADED);
        }

        archiveSection.setState(Section.State.LOADED);
        trashSection.setState(Section.State.LOADED);
    }

    private void updateSelectionCount() {
        BackupViewFragmentActivity backupActivity = getBackupActivity();
        int selectionCount = 0;
        selectionCount += notesSection.getSelectionCount();
        selectionCount += archiveSection.getSelectionCount();
        selectionCount += trashSection.getSelectionCount();
        // The action mode title is just the count; for example, "3" for two plain notes and one
        // archived note.
        String selectionCountText = Integer.toString(selectionCount);
        backupActivity.setActionModeTitle(selectionCountText);
    }

    /**
     * While loading, the progress indicator shows and the list is disabled.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            getBackupActivity().showProgress(true);
            recyclerView.setEnabled(false);
        } else {
            getBackupActivity().showProgress(false);
            recyclerView.setEnabled(true);
        }
    }
}
