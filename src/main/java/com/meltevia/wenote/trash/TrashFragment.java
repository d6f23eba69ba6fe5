/*
 * Shows the trashed notes from the shared NoteViewModel's cached archive in a sectioned
 * RecyclerView built from a top spacer, a message banner, the note section and a bottom spacer.
 * Each list the observer delivers goes through reloadNotes into setNotes. setNotes may first write
 * a new sort order back to the view model; otherwise it copies the list, refreshes section state,
 * spacers, message and layout manager, and diffs against the snapshot saveState took last time.
 * Long clicks start an action mode whose menu restores or permanently deletes the selection, and
 * plain clicks open a note in the editor, behind a password dialog when it is locked.
 * onActivityResult applies what the editor sends back, and skipNextRefresh links code that ends
 * the action mode to onDestroyActionMode.
 */
package com.meltevia.wenote.trash;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.SparseBooleanArrayParcelable;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.message.MessageAdapter;
import com.meltevia.wenote.message.MessageInfo;
import com.meltevia.wenote.message.MessageListener;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.CompactGridSpanSizeLookup;
import com.meltevia.wenote.note.GridSpanSizeLookup;
import com.meltevia.wenote.note.NoteListAdapter;
import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.recyclerview.TabTouchCallback;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.section.SpacingSection;
import com.meltevia.wenote.sticky.StickyNotifications;

import java.util.ArrayList;
import java.util.List;

public class TrashFragment extends Fragment implements NoteListView, MessageListener, TrashListener,
                                                       NoteAdapterHost, NoteLayoutHost, InputPasswordListener {
    private static final int SETUP_PASSWORD_REQUEST_CODE = 10;
    private static final int REQUEST_CODE_VIEW_SINGLE_NOTE = 1;

    /**
     * Visibility of the top spacer at the last saveState, compared with its current visibility by
     * the DiffCallback in setNotes.
     */
    private boolean topDecorationShown;

    private boolean bottomDecorationShown;

    /**
     * Copy of messageInfo at the last saveState, the old side of the next diff.
     */
    private MessageInfo savedMessageInfo;

    /**
     * Notes as they were at the last saveState, used as the old list when diffing in setNotes.
     */
    private final List<Note> savedNotes = new ArrayList<>();

    /**
     * Section state at the last saveState, so the diff can see LOADING/EMPTY/LOADED transitions.
     */
    private Section.State savedSectionState;

    private final NoteSectionListener noteListener = new NoteSectionListener();

    private final TrashNotesObserver notesObserver = new TrashNotesObserver();

    private SpacingSection topSpacingDecoration;

    private SpacingSection bottomSpacingDecoration;

    private MessageAdapter messageDecoration;

    /**
     * Updated in place by updateMessage, and MessageAdapter reads this same instance through
     * getMessageInfo.
     */
    private final MessageInfo messageInfo = new MessageInfo(MessageInfo.Type.None, 0, false);

    /**
     * The list the note section displays, returned by getSectionNotes; setNotes clears and refills
     * it rather than replacing it, so the section keeps seeing the same instance.
     */
    private final List<Note> notes = new ArrayList<>();

    private NoteSection noteSection;

    /**
     * Resolved from the theme in onCreate and applied while the action mode is open;
     * trashStatusBarColor is restored when it closes.
     */
    private int actionModeStatusBarColor;

    private int trashStatusBarColor;

    private RecyclerView recyclerView;

    SectionedRecyclerViewAdapter adapter;

    /**
     * True after CompactList was applied and false after List. Switching between these two keeps
     * the existing LinearLayoutManager, so the flag tells updateLayoutManager to rebind rows with
     * notifyDataSetChanged; e.g. List then CompactList: the flag is false, so notify runs, then it
     * becomes true.
     */
    private boolean listModeToggled;

    /**
     * Starts true. Code that ends the action mode just before a data change sets it false, so
     * onDestroyActionMode skips its full notifyDataSetChanged once and sets it back to true.
     */
    private boolean skipNextRefresh = true;

    /**
     * Drag is turned off in onSelectionCleared while an action mode is open and on again in
     * onDestroyActionMode.
     */
    private TabTouchCallback touchCallback;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Scoped to the activity in onCreate, so the cached archive LiveData is the activity's
     * instance.
     */
    private NoteViewModel viewModel;

    private void updateMessageVisibility() {
        // messageDecoration is created in onCreateView, so calls before that do nothing.
        if (messageDecoration != null) {
            if (messageInfo.isVisible()) {
                messageDecoration.setVisible(true);
            } else {
                messageDecoration.setVisible(false);
            }
        }
    }

    /**
     * Spacers show only for a LOADED section, so the loading and empty views are laid out without
     * the extra padding.
     */
    private void updateDecorations() {
        if (noteSection.getState() == Section.State.LOADED) {
            topSpacingDecoration.setVisible(true);
            bottomSpacingDecoration.setVisible(true);
        } else {
            topSpacingDecoration.setVisible(false);
            bottomSpacingDecoration.setVisible(false);
        }
    }

    private void updateSectionState() {
        if (!notes.isEmpty()) {
            noteSection.setState(Section.State.LOADED);
        } else {
            noteSection.setState(Section.State.EMPTY);
        }
    }

    /**
     * Returns true after ending the action mode when nothing is selected, so callers return before
     * updating the title.
     */
    private boolean finishActionModeIfEmpty() {
        if (noteSection.getSelectionCount() <= 0) {
            getMainActivity().finishActionMode();
            return true;
        }
        return false;
    }

    /**
     * Matches exact classes, not subclasses; any other manager, including a LinearLayoutManager,
     * hits requireTrue and yields -1. In updateLayoutManager the || short-circuit means it is only
     * reached once the manager already has the required grid class.
     */
    private int getSpanCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }
        if (StaggeredGridLayoutManager.class.equals(layoutManager.getClass())) {
            return ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        AppUtils.requireTrue(false);
        return -1;
    }

    /**
     * Null when no manager is set, so every class comparison in updateLayoutManager fails and a
     * new manager gets installed.
     */
    private Class getLayoutManagerClass() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return null;
        }
        return layoutManager.getClass();
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void refreshMainActivityMenu() {
        getMainActivity().dismissSnackbar();
    }

    /**
     * The same TypedValue is reused, so each data value is read right after its resolveAttribute
     * call and before the next call overwrites it.
     */
    private void loadThemeColors() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.actionModeStatusBarColor, typedValue, true);
        actionModeStatusBarColor = typedValue.data;
        theme.resolveAttribute(R.attr.trashStatusBarColor, typedValue, true);
        trashStatusBarColor = typedValue.data;
    }

    /**
     * Loading and empty states always use a LinearLayoutManager; a loaded section takes the layout
     * stored for LayoutType.All. A manager is replaced only when its class, or for grids its
     * column count, differs from what is required.
     */
    private void updateLayoutManager() {
        if (recyclerView == null) {
            return;
        }
        // The earlier null check on recyclerView covers calls before onCreateView.
        if (noteSection.getState() != Section.State.LOADED) {
            if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            return;
        }
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());

        switch (layout) {
            case List:
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else {
                    // Already linear: coming back from CompactList (flag true) only needs the rows
                    // rebound.
                    if (listModeToggled) {
                        adapter.notifyDataSetChanged();
                    }
                }
                listModeToggled = false;
                break;

            case CompactList:
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else {
                    if (!listModeToggled) {
                        adapter.notifyDataSetChanged();
                    }
                }
                listModeToggled = true;
                break;

            case Grid:
                // Rebuilt when the class differs or the span count no longer matches
                // AppUtils.columnCount; e.g. a current span of 2 when columnCount returns 3
                // installs a new 3-column manager.
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                    || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {

                    GridLayoutManager gridLayoutManager =
                            new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    // The grid and compact grid cases differ only in the span size lookup they
                    // attach.
                    gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, gridLayoutManager));
                    recyclerView.setLayoutManager(gridLayoutManager);
                }
                break;

            case CompactGrid:
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                    || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {

                    GridLayoutManager gridLayoutManager =
                            new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    gridLayoutManager.setSpanSizeLookup(new CompactGridSpanSizeLookup(this, gridLayoutManager));
                    recyclerView.setLayoutManager(gridLayoutManager);
                }
                break;

            // No span size lookup is used here; staggered items are re-laid out through
            // invalidateSpanAssignments.
            case StaggeredGrid:
                if (!StaggeredGridLayoutManager.class.equals(getLayoutManagerClass())
                    || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {

                    StaggeredGridLayoutManager staggeredGridLayoutManager =
                            new StaggeredGridLayoutManager(AppUtils.columnCount(getLayoutType()),
                                                           StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(staggeredGridLayoutManager);
                }
                break;

            default:
                AppUtils.requireTrue(false);
                break;
        }
    }

    /**
     * Ids and keys are gathered before finishActionMode, because onDestroyActionMode clears the
     * selection. Each key pairs the id with its trashed timestamp for the undo action; the plural
     * message uses the count twice, e.g. 3 selected notes pass quantity 3 and argument 3.
     */
    private void restoreSelectedNotes() {
        List<Note> selected = noteSection.getSelectedNotes();
        List<TrashedNoteKey> keys = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (Note note : selected) {
            PlainNote plainNote = note.getPlainNote();
            ids.add(plainNote.getId());
            keys.add(TrashedNoteKey.create(plainNote.getId(), plainNote.getTrashedTimestamp()));
        }
        long now = System.currentTimeMillis();
        viewModel.archiveNotes(ids, now);
        // archiveNotes changes the data and the observer will redraw, so the closing action mode
        // skips its own full refresh.
        skipNextRefresh = false;
        getMainActivity().finishActionMode();
        int count = keys.size();
        String message = getResources().getQuantityString(R.plurals.restore_template, count, count);
        showRestoreUndoSnackbar(keys, message);
    }

    /**
     * Snapshot of what is now displayed, taken at the end of onCreateView and of each full
     * setNotes pass, so the next diff compares against it.
     */
    private void saveState() {
        topDecorationShown = topSpacingDecoration.isVisible();
        bottomDecorationShown = bottomSpacingDecoration.isVisible();
        savedMessageInfo = messageInfo.copy();
        savedNotes.clear();
        savedNotes.addAll(Note.copy(notes));
        savedSectionState = noteSection.getState();
    }

    private void updateSelectionTitle() {
        String title = Integer.toString(noteSection.getSelectionCount());
        getMainActivity().setActionModeTitle(title);
    }

    /**
     * Only logs a screen event after the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "TrashFragment");
    }

    @Override
    public LayoutType getLayoutType() {
        return LayoutType.All;
    }

    @Override
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    @Override
    public void onLayoutChanged(Layout layout) {
        WeNoteOptions.INSTANCE.setLayout(getLayoutType(), layout);
        updateLayoutManager();
    }

    /**
     * Reloads with resort true, so the new sort may only write order entries to the view model and
     * return; the redraw then comes through the observer.
     */
    @Override
    public void onSortChanged(SortInfo sortInfo) {
        WeNoteOptions.INSTANCE.setTrashSortInfo(sortInfo);
        reloadNotes(viewModel.getCachedArchive().getValue());
    }

    /**
     * The note must come back untrashed with a zero trashed timestamp. It is marked trashed, its
     * reminder is cleared and rescheduled, it is unstuck and unpinned. It is saved with fresh
     * trashed and synced timestamps only when hasOtherNoteWithSameId is true.
     */
    private void handleTrashResult(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();
        AppUtils.requireTrue(!plainNote.isTrashed() && plainNote.getTrashedTimestamp() == 0);
        plainNote.setTrashed(true);
        ReminderUtils.clearReminder(note);
        ReminderUtils.scheduleNoteReminder(note);
        StickyNotifications.unstickNote(note);
        plainNote.setPinned(false);
        if (hasOtherNoteWithSameId(note)) {
            long nowTime = System.currentTimeMillis();
            plainNote.setTrashedTimestamp(nowTime);
            plainNote.setSyncedTimestamp(nowTime);
            viewModel.saveNote(note);
        }
    }

    /**
     * Marks the returned note archived and unpinned, saves it with a new synced timestamp, then
     * shows a one-note snackbar whose undo updates that id's times.
     */
    private void handleArchiveResult(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();
        AppUtils.requireTrue(!plainNote.isTrashed() && plainNote.getTrashedTimestamp() == 0);
        long nowTime = System.currentTimeMillis();
        plainNote.setArchived(true);
        plainNote.setPinned(false);
        plainNote.setSyncedTimestamp(nowTime);
        viewModel.saveNote(note);
        String message = getResources().getQuantityString(R.plurals.archived_template, 1, 1);
        showTrashUndoSnackbar(plainNote.getId(), message);
    }

    /**
     * The alarm and sticky notification are cancelled by id before the note itself is deleted.
     */
    private void handleDeleteForeverResult(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        long id = note.getPlainNote().getId();
        ReminderUtils.cancelAlarm(id);
        StickyNotifications.cancelNotification(id);
        viewModel.deleteNote(note);
    }

    /**
     * The returned note must be untrashed with a zero trashed timestamp; it is saved with only its
     * synced timestamp refreshed.
     */
    private void handleRestoreResult(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();
        AppUtils.requireTrue(!plainNote.isTrashed() && plainNote.getTrashedTimestamp() == 0);
        long nowTime = System.currentTimeMillis();
        note.getPlainNote().setSyncedTimestamp(nowTime);
        viewModel.saveNote(note);
    }

    /**
     * Only the first cached note with a matching id decides: true when it is not equal to the
     * given note, false when it is equal or when no id matches.
     */
    private boolean hasOtherNoteWithSameId(Note note) {
        for (Note other : viewModel.getCachedArchive().getValue()) {
            if (note.getPlainNote().getId() == other.getPlainNote().getId()) {
                return !other.equals(note);
            }
        }
        return false;
    }

    // Fragment methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolving the theme needs the context, which the fragment has from onCreate on.
        loadThemeColors();
        viewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
        // Notes past their time in the trash are purged in the background.
        TrashWorkScheduler.scheduleCleanupWork();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the editor request is handled here; -1 is Activity.RESULT_OK and goes to restore,
        // and each of the other listed codes picks one handler. Any other result code, such as 0,
        // does nothing.
        if (requestCode != REQUEST_CODE_VIEW_SINGLE_NOTE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -1) {
            handleRestoreResult(data);
        } else if (resultCode == 2) {
            handleTrashResult(data);
        } else if (resultCode == 3) {
            handleArchiveResult(data);
        } else if (resultCode == 7) {
            handleDeleteForeverResult(data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of addSection below fixes the adapter positions: top spacer, message, notes,
        // bottom spacer. onItemMoved maps positions through this layout with
        // getSectionForPosition.
        View root = inflater.inflate(R.layout.trash_fragment, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        adapter = new NoteListAdapter();
        topSpacingDecoration =
                new SpacingSection(this, AppUtils.dpToPixels(8.0F), getLayoutType());
        bottomSpacingDecoration =
                new SpacingSection(this, AppUtils.dpToPixels(16.0F), getLayoutType());
        noteSection = new NoteSection(this, R.layout.trash_empty_section, NoteSection.Type.Trash);
        messageDecoration = new MessageAdapter(this, getLayoutType());
        adapter.addSection(topSpacingDecoration);
        adapter.addSection(messageDecoration);
        adapter.addSection(noteSection);
        adapter.addSection(bottomSpacingDecoration);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new NoteItemDecoration());
        // The section starts LOADING until the observer delivers the first list; saveState below
        // snapshots this state so the first setNotes diffs from it.
        noteSection.setState(Section.State.LOADING);
        noteSection.setHasHeader(false);
        noteSection.setHasFooter(false);
        updateDecorations();
        updateMessage(notes);
        updateMessageVisibility();
        updateLayoutManager();
        // With change animations off, rows rebound in place are not cross-faded.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        // Drag starts enabled; the callback works on noteSection.
        touchCallback = new TabTouchCallback(false, noteSection);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        saveState();
        // Removing earlier observers for this owner first means re-creating the view does not
        // attach a second observer to the same LiveData.
        viewModel.getCachedArchive().removeObservers(this);
        viewModel.getCachedArchive().observe(this, notesObserver);
        getMainActivity().updateToolbarForType(FragmentType.Trash);
        return root;
    }

    @Override
    public boolean isSelectionMode() {
        return getMainActivity().hasActionMode();
    }

    @Override
    public com.meltevia.wenote.note.NoteSectionListener getItemListener() {
        return noteListener;
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter() {
        return adapter;
    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder footer) {
    }

    @Override
    public boolean isItemSelected(NoteSection section, int position) {
        return false;
    }

    @Override
    public int getHeaderTopPadding(NoteSection section) {
        return 0;
    }

    @Override
    public void onLinkClicked(MessageInfo.Type type) {
    }

    @Override
    public CharSequence getHeaderText(NoteSection section) {
        return null;
    }

    @Override
    public int getSpacerHeight(NoteSection section) {
        return 0;
    }

    @Override
    public boolean isLabelVisible() {
        return true;
    }

    /**
     * Returns the live list, so the section sees setNotes' in-place updates without a new
     * reference.
     */
    @Override
    public List<Note> getSectionNotes(NoteSection section) {
        AppUtils.requireTrue(section.getType() == NoteSection.Type.Trash);
        return notes;
    }

    @Override
    public long getActiveDateTimestamp(NoteSection section) {
        return 0;
    }

    @Override
    public View.OnClickListener getFooterClickListener() {
        return null;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * List layouts show date and time; grid layouts show date or time.
     */
    @Override
    public NoteListView.ReminderDisplayMode getReminderDisplayMode() {
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        return (layout == Layout.List || layout == Layout.CompactList)
               ? ReminderDisplayMode.ACTIVE_DATE_AND_TIME
               : ReminderDisplayMode.ACTIVE_DATE_OR_TIME;
    }

    @Override
    public void setCurrentNote(Note note) {
    }

    @Override
    public boolean isLongClickSupported() {
        return true;
    }

    @Override
    public Note getCurrentNote() {
        return null;
    }

    /**
     * Only a staggered grid keeps span assignments; other managers ignore the call.
     */
    @Override
    public void invalidateSpanAssignments() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        }
    }

    /**
     * Puts this fragment back into the registry when the password dialog is cancelled.
     */
    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }

    /**
     * Both the setup dialog and the password entry use SETUP_PASSWORD_REQUEST_CODE, and a result
     * opens the editor on the note carried back.
     */
    @Override
    public void onPasswordResult(int requestCode, Note noteToEdit) {
        if (requestCode == SETUP_PASSWORD_REQUEST_CODE) {
            openNoteEditor(noteToEdit);
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * For a locked note the stored password is read once and showPasswordDialog picks setup or
     * entry; unlocked notes open directly.
     */
    private void openNoteWithPasswordCheck(final Note selectedNote) {
        if (selectedNote.getPlainNote().isLocked()) {
            AppUtils.Consumer<Password> callback = password -> showPasswordDialog(selectedNote, password);
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, callback);
        } else {
            openNoteEditor(selectedNote);
        }
    }

    /**
     * The Parcelable cast picks putExtra(String, Parcelable) for the enum. The result comes back
     * to onActivityResult under REQUEST_CODE_VIEW_SINGLE_NOTE.
     */
    private void openNoteEditor(Note note) {
        AppUtils.requireTrue(note != null);
        Intent intent = new Intent(getContext(), NewGenericFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Trash);
        startActivityForResult(intent, REQUEST_CODE_VIEW_SINGLE_NOTE);
        refreshMainActivityMenu();
    }

    private void showPasswordDialog(Note note, Password password) {
        // No stored password: the setup dialog is shown, with this fragment as target under
        // SETUP_PASSWORD_REQUEST_CODE.
        if (password == null) {
            SetupPasswordDialogFragment dialogFragment = SetupPasswordDialogFragment.newInstance(note);
            dialogFragment.setTargetFragment(this, SETUP_PASSWORD_REQUEST_CODE);
            dialogFragment.show(getFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            // A stored password shows the entry dialog of type Edit, which reports back through
            // onPasswordResult with the same request code.
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Edit,
                                              note, this,
                                              SETUP_PASSWORD_REQUEST_CODE, getActivity());
        }
    }

    public static TrashFragment newInstance() {
        return new TrashFragment();
    }

    /**
     * adapter is null until onCreateView, so early calls do nothing.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the cached archive once and runs it through setNotes with resort on.
     */
    public void refreshNotes() {
        AppUtils.Consumer<List<Note>> callback = this::reloadNotes;
        AppUtils.observeOnce(viewModel.getCachedArchive(), this, callback);
    }

    /**
     * The fragment is the dialog's target, and the confirmed selection comes back through
     * onDeleteConfirmed.
     */
    public void showConfirmDeleteDialog(SparseBooleanArrayParcelable selectedItems) {
        ConfirmDeleteDialogFragment dialogFragment = ConfirmDeleteDialogFragment.newInstance(selectedItems);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "CONFIRM_DELETE_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ConfirmDeleteDialogFragment");
    }

    public void showLayoutDialog() {
        LayoutPickerDialog dialogFragment =
                LayoutPickerDialog.newInstance(WeNoteOptions.INSTANCE.getLayout(getLayoutType()));
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "LAYOUT_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "LayoutDialogFragment");
    }

    public void showSortDialog() {
        SortDialogFragment dialogFragment = SortDialogFragment.newInstance(FragmentType.Trash);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "SORT_INFO_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "SortInfoDialogFragment");
    }

    @Override
    public void onDeleteConfirmed(SparseBooleanArrayParcelable selectedItems) {
        // The selection keys are used as indexes into the cached archive, read once when the
        // LiveData delivers.
        AppUtils.Consumer<List<Note>> callback = notesToDelete -> {
            if (selectedItems != null) {
                List<Note> isolatedNotes = new ArrayList<>(selectedItems.size());
                int size = notesToDelete.size();
                // Walks keys from last to first. If any key is at or past the list size, all
                // gathered notes are dropped and nothing is deleted; e.g. keys {0, 2} over 2 notes
                // stop at key 2, clear the list and delete nothing.
                for (int i = selectedItems.size() - 1; i >= 0; --i) {
                    int index = selectedItems.keyAt(i);
                    if (index >= size) {
                        isolatedNotes.clear();
                        break;
                    }
                    isolatedNotes.add(notesToDelete.get(index));
                }
                // The action mode ends before the delete, with its full refresh skipped because
                // the delete will bring new data.
                if (isSelectionMode()) {
                    skipNextRefresh = false;
                    getMainActivity().finishActionMode();
                }
                if (!isolatedNotes.isEmpty()) {
                    viewModel.deleteNotes(isolatedNotes);
                }
            } else {
                // A null selection deletes every note in the cached archive.
                viewModel.deleteNotes(notesToDelete);
            }
        };
        AppUtils.observeOnce(viewModel.getCachedArchive(), this, callback);
    }

    public boolean isTrashEmpty() {
        return notes.isEmpty();
    }

    /**
     * With resort on, a non-empty result from sortNotes is written as new orders and the method
     * returns, leaving the display unchanged for this call. Otherwise the section state is
     * refreshed before the spacers and layout manager, which both read it. The diff against the
     * last snapshot is then dispatched, and saveState makes this result the base for the next
     * diff.
     */
    private void setNotes(List<Note> notes, boolean resort) {
        if (resort) {
            List<TabOrderEntry> reorderedNotes =
                    AppUtils.sortNotes(notes, WeNoteOptions.INSTANCE.getTrashSortInfo());
            if (!reorderedNotes.isEmpty()) {
                viewModel.updateNoteOrders(reorderedNotes);
                return;
            }
        }
        this.notes.clear();
        this.notes.addAll(notes);
        updateSectionState();
        updateDecorations();
        updateMessage(notes);
        updateMessageVisibility();
        updateLayoutManager();
        Section.State currSectionState = noteSection.getState();
        DiffCallback diffCallback = new DiffCallback(topSpacingDecoration.isVisible(),
                                                     topDecorationShown,
                                                     bottomSpacingDecoration.isVisible(),
                                                     bottomDecorationShown,
                                                     this.notes,
                                                     savedNotes,
                                                     messageInfo,
                                                     savedMessageInfo,
                                                     currSectionState,
                                                     savedSectionState);
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
        result.dispatchUpdatesTo(adapter);
        saveState();
        getMainActivity().updateMenuVisibility(FragmentType.Trash);
    }

    private void showRestoreUndoSnackbar(List<TrashedNoteKey> keys, String message) {
        // The undo passes the captured keys, each with its id and trashed timestamp, and the
        // current time to purgeNotes.
        View.OnClickListener listener = v -> {
            long now = System.currentTimeMillis();
            viewModel.purgeNotes(keys, now);
        };
        getMainActivity().showSnackbar(message, R.string.undo, listener);
    }

    private void showTrashUndoSnackbar(long id, String message) {
        // The undo sets both of the note's times to now and cancels its alarm.
        View.OnClickListener listener = v -> {
            long now = System.currentTimeMillis();
            viewModel.updateNoteTimes(id, now, now);
            ReminderUtils.cancelAlarm(id);
        };
        getMainActivity().showSnackbar(message, R.string.undo, listener);
    }

    @Override
    public void onDeleteRequested(MessageInfo.Type type) {
        // Closing the trash banner pushes its next showing 1,296,000,000 ms (15 days) ahead and
        // raises the max shown count by one. refreshNotes then rebuilds the message from the
        // cached list.
        if (type == MessageInfo.Type.Trash) {
            AppUtils.logEvent("TrashFragment", "trash_message_close", null);
            WeNoteOptions.setTrashMessageSectionNextShownTimestamp(
                    System.currentTimeMillis() + 1296000000L);
            WeNoteOptions.setTrashMessageSectionMaxShownCount(
                    WeNoteOptions.getTrashMessageSectionMaxShownCount() + 1);
        } else {
            // Only the trash banner is expected here.
            AppUtils.requireTrue(false);
        }
        refreshNotes();
    }

    private void updateMessage(List<Note> notes) {
        // An empty trash never shows the banner, so the empty section view stands alone.
        if (notes.isEmpty()) {
            messageInfo.setVisible(false);
            messageInfo.setType(MessageInfo.Type.None);
            messageInfo.setMessageRes(0);
            return;
        }

        long now = System.currentTimeMillis();
        long nextShown = WeNoteOptions.getTrashMessageSectionNextShownTimestamp();
        // Shown only once a positive stored time has passed; a stored value of 0 or less keeps it
        // hidden. E.g. after a close at time T it stays hidden until T + 15 days.
        if (nextShown > 0 && nextShown <= now) {
            AppUtils.logEvent("TrashFragment", "trash_message_impress", null);
            messageInfo.setVisible(true);
            messageInfo.setType(MessageInfo.Type.Trash);
            messageInfo.setMessageRes(R.string.notes_will_be_deleted_after_n_days);
        } else {
            messageInfo.setVisible(false);
            messageInfo.setType(MessageInfo.Type.None);
            messageInfo.setMessageRes(0);
        }
    }

    /**
     * Observes the cached archive with the fragment as owner; every delivery runs a resorting
     * reload.
     */
    private class TrashNotesObserver implements Observer<List<Note>> {
        @Override
        public void onChanged(List<Note> notes) {
            reloadNotes(notes);
        }
    }

    private void reloadNotes(List<Note> notes) {
        setNotes(notes, true);
    }

    private class NoteSectionListener implements com.meltevia.wenote.note.NoteSectionListener {
        private ActionModeCallback actionModeCallback;

        @Override
        public void onItemLongClicked(NoteSection section, View normalModeView, int position) {
            MainActivity activity = getMainActivity();
            if (!activity.hasActionMode()) {
                actionModeCallback = new ActionModeCallback();
                activity.startActionMode(actionModeCallback);
                refreshMainActivityMenu();
            } else {
                if (finishActionModeIfEmpty()) {
                    return;
                }
            }
            updateSelectionTitle();
        }

        @Override
        public void onItemClicked(NoteSection section, View normalModeView, int position) {
            MainActivity activity = getMainActivity();
            if (activity.hasActionMode()) {
                if (finishActionModeIfEmpty()) {
                    return;
                }
                updateSelectionTitle();
            } else {
                Note selectedNote = section.getNotes().get(position);
                openNoteWithPasswordCheck(selectedNote);
            }
        }

        @Override
        public void onSelectionCleared() {
            if (getMainActivity().hasActionMode()) {
                touchCallback.setDragEnabled(false);
            }
            List<TabOrderEntry> orders = AppUtils.reorderNotes(viewModel.getCachedArchive().getValue());
            viewModel.updateNoteOrders(orders);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            List<Note> notes =
                    ((NoteSection) (adapter.getSectionForPosition(fromPosition))).getNotes();
            int effectiveFrom = adapter.getPositionInSection(fromPosition);
            int effectiveTo = adapter.getPositionInSection(toPosition);
            Note fromNote = notes.get(effectiveFrom);
            Note toNote = notes.get(effectiveTo);
            List<Note> archivedNotes = viewModel.getCachedArchive().getValue();
            archivedNotes.set(effectiveFrom, toNote);
            archivedNotes.set(effectiveTo, fromNote);
            // Resort is off so the manual order is shown as is, and sort info is set to None so
            // later reloads do not re-sort the notes.
            setNotes(archivedNotes, false);
            if (isSelectionMode()) {
                skipNextRefresh = false;
                getMainActivity().finishActionMode();
            }
            WeNoteOptions.INSTANCE.setTrashSortInfo(SortInfo.None);
        }
    }

    /**
     * Drives the trash selection menu and the status bar color while an action mode is open.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.trash_action_mode_menu, menu);
            // The activity can be gone when this runs, so the color change is skipped then.
            if (getActivity() != null) {
                getMainActivity().setStatusBarColor(actionModeStatusBarColor);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete_forever: {
                    SparseBooleanArrayParcelable items = noteSection.getSelection();
                    showConfirmDeleteDialog(items);
                    AppUtils.logEvent("TrashFragment", "action_mode", "action_delete_forever");
                    return true;
                }

                case R.id.action_restore: {
                    restoreSelectedNotes();
                    AppUtils.logEvent("TrashFragment", "action_mode", "action_restore");
                    return true;
                }
            }
            // Returning false leaves unhandled items to the default handling.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            getMainActivity().finishActionMode();
            noteSection.clearSelection();
            if (skipNextRefresh) {
                adapter.notifyDataSetChanged();
            } else {
                skipNextRefresh = true;
            }
            // Re-enables the drag that onSelectionCleared turned off, and restores the trash
            // status bar color.
            touchCallback.setDragEnabled(true);
            if (getActivity() != null) {
                getMainActivity().setStatusBarColor(trashStatusBarColor);
            }
        }
    }
}
