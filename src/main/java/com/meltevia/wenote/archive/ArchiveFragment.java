/*
 * Shows the archived notes in a sectioned RecyclerView and runs a multi-select action mode over
 * them. Notes arrive from the activity-scoped NoteViewModel's cached LiveData through
 * NotesObserver into updateNotes. updateNotes may push a new sort order back and stop, or else
 * copy the list into archivedNotes, update section state, spacing and layout manager, and diff the
 * result against a saved snapshot. Action-mode commands read the selection from noteSection,
 * change the notes in memory, clear notifyOnChange, end the action mode and write through the view
 * model or repository. Dialogs report back through the listener interfaces, with request codes 9,
 * 10 and 12 routing password-gated lock, open and share.
 */
package com.meltevia.wenote.archive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.StatusViewModel;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.note.CompactGridSpanSizeLookup;
import com.meltevia.wenote.note.GridSpanSizeLookup;
import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteItem;
import com.meltevia.wenote.note.NoteListAdapter;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.note.NoteSectionListener;
import com.meltevia.wenote.note.label.LabelDialogFragment;
import com.meltevia.wenote.note.label.LabelDialogListener;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderDialogFragment;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.reminder.ReminderListener;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteStatus;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.sticky.StickyIconDialogFragment;
import com.meltevia.wenote.sticky.StickyIconListener;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.recyclerview.TabTouchCallback;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.section.SpacingSection;
import com.meltevia.wenote.share.ShareHelper;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ArchiveFragment extends Fragment implements NoteListView, NoteAdapterHost, NoteLayoutHost,
        ColorPickerListener, LabelDialogListener, ReminderListener, InputPasswordListener, StickyIconListener {

    /**
     * Holds three sections in a fixed order: the 8dp spacing section, the note section, then the
     * 16dp spacing section. Position-to-section lookups in onItemMoved depend on this order.
     */
    SectionedRecyclerViewAdapter adapter;
    /**
     * Owns the selection state. Every action-mode command gets its notes from getSelectedNotes on
     * this section.
     */
    private NoteSection noteSection;
    private NoteViewModel noteViewModel;
    /**
     * Used only by copySelectedNotes, which passes it to BackupUtils.restoreNotesAsync.
     */
    private StatusViewModel trashViewModel;
    private TabInfoViewModel labelViewModel;
    private TabTouchCallback selectionHelper;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Palette loaded lazily by showColorPickerDialog or findColorIndex, whichever runs first.
     */
    private int[] colors;
    /**
     * Padding sections around the notes. updateItemDecorations makes them visible only while
     * noteSection is LOADED.
     */
    private SpacingSection firstItemDecoration;
    private SpacingSection secondItemDecoration;

    /**
     * LinearLayoutManager serves both List and CompactList, so the manager class cannot tell them
     * apart. This flag records which of the two was last applied, so switching between them
     * triggers notifyDataSetChanged instead of a new manager.
     */
    private boolean isCompactList;

    /**
     * Resolved from theme attributes in loadThemeColors. The action-mode color is applied when the
     * action mode is created, and the archive color when it is destroyed.
     */
    private int actionModeStatusBarColor;
    private int archiveStatusBarColor;
    private int colorPickerBorderColor;

    private RecyclerView recyclerView;

    /**
     * The snapshot fields record what the adapter last showed. NoteDiffCallback compares them with
     * the new state so that only the differences are dispatched.
     */
    private boolean savedFirstSectionFlag;
    private boolean savedSecondSectionFlag;
    /**
     * Filled with copies from Note.copy. In-place edits that commands make to the live note
     * objects therefore do not alter the old side of the next diff.
     */
    private final List<Note> previousNotes = new ArrayList<>();
    /**
     * LOADING after onCreateView, then EMPTY or LOADED after each render.
     */
    private Section.State savedSectionState;

    /**
     * One instance each, created with the fragment. onCreateView removes all observers for this
     * owner and then re-registers the same notesObserver.
     */
    private final NoteSectionListener sectionListener = new SectionListener();
    private final NotesObserver notesObserver = new NotesObserver();

    /**
     * Read and reset by onDestroyActionMode. Commands that write data set it to false before
     * ending the action mode, which skips the full notifyDataSetChanged so the incoming data
     * change is shown through the diff. Commands that leave it true get a full refresh.
     */
    private boolean notifyOnChange = true;

    /**
     * The list the note section displays, returned by getSectionNotes. updateNotes clears and
     * refills it as a whole.
     */
    private final List<Note> archivedNotes = new ArrayList<>();

    /**
     * Preselects the icon and scheme color of the first sticky note in selection order. For
     * example, with [plain, sticky with icon A, sticky with icon B] selected, the dialog opens on
     * A. With no sticky note, it gets StickyIcon.None, color 0 and false.
     */
    private void showStickyIconDialog() {
        // Use the icon of the first sticky note found.
        Iterator<Note> iterator = noteSection.getSelectedNotes().iterator();
        StickyIcon currentIcon = StickyIcon.None;
        boolean hasStickyNote = false;
        int schemeColorResourceId = 0;
        while (iterator.hasNext()) {
            PlainNote note = iterator.next().getPlainNote();
            if (note.isSticky()) {
                currentIcon = note.getStickyIcon();
                schemeColorResourceId = ThemeHelper.getSchemeAdjustedColor(note.getSchemeColor());
                hasStickyNote = true;
                break;
            }
        }
        StickyIconDialogFragment dialogFragment = StickyIconDialogFragment.newInstance(currentIcon,
                schemeColorResourceId, hasStickyNote);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), "STICKY_ICON_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "StickyIconDialogFragment");
    }

    public static ArchiveFragment newInstance() {
        return new ArchiveFragment();
    }

    /**
     * The loop keeps isSingleColor true only while every selected note shares the first note's
     * color. For example, colors [5, 5] give currentColor 5 and true, while [5, 7] give 0 and
     * false at the second note. An empty selection leaves currentColor null, and the check below
     * turns that into 0 and false.
     */
    private void showColorPickerDialog() {
        if (colors == null) {
            colors = PlainNote.getColors();
        }
        Integer currentColor = null;
        boolean isSingleColor = false;
        // If there are multiple colors, just show all colors unchecked
        for (Note note : noteSection.getSelectedNotes()) {
            if (currentColor == null) {
                currentColor = note.getPlainNote().getColor();
                isSingleColor = true;
            } else {
                if (note.getPlainNote().getColor() != currentColor.intValue()) {
                    // More than one color is selected
                    isSingleColor = false;
                    currentColor = 0;
                    break;
                }
            }
        }
        if (currentColor == null) {
            currentColor = 0;
            isSingleColor = false;
        }
        ColorPickerDialogFragment pickerDialogFragment =
                ColorPickerDialogFragment.newInstance(ColorPickerDialogFragment.Type.Note, 0,
                        colors, PlainNote.getColorStringResourceIds(), currentColor.intValue(), isSingleColor);
        pickerDialogFragment.setTargetFragment(this, 0);
        pickerDialogFragment.show(getFragmentManager(), "COLOR_PICKER_DIALOG_FRAGMENT");
    }

    /**
     * Each note is copied into backupNoteItems before its reminder is cleared and it is unstuck,
     * so the undo snackbar restores the pre-trash state. After the reminder fields are cleared,
     * scheduleNoteReminder is run again for the note. The database write only updates the two time
     * fields for the collected ids.
     */
    private void moveSelectedToTrash() {
        List<Note> notes = noteSection.getSelectedNotes();
        List<Long> noteIds = new ArrayList<>();
        List<NoteItem> backupNoteItems = new ArrayList<>();
        for (Note note : notes) {
            noteIds.add(note.getPlainNote().getId());
            backupNoteItems.add(NoteItem.create(note.copy()));
            ReminderUtils.clearReminder(note);
            ReminderUtils.scheduleNoteReminder(note);
            StickyNotifications.unstickNote(note);
        }
        // Must be cleared before the action mode ends, because onDestroyActionMode reads it.
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        long timestamp = System.currentTimeMillis();
        noteViewModel.updateNotesTimes(noteIds, timestamp, timestamp);
        {
            int size = notes.size();
            // The count serves both as the plural selector and as the format argument. For
            // example, 3 notes selects the plural form for 3 and inserts "3".
            String message = getResources().getQuantityString(R.plurals.moved_to_trash_template, size, size);
            showTrashUndoSnackbar(backupNoteItems, message);
        }
    }

    /**
     * In EMPTY or LOADING state both spacing sections are hidden, so only the note section's empty
     * or loading view remains.
     */
    private void updateItemDecorations() {
        if (noteSection.getState() == Section.State.LOADED) {
            firstItemDecoration.setVisible(true);
            secondItemDecoration.setVisible(true);
        } else {
            firstItemDecoration.setVisible(false);
            secondItemDecoration.setVisible(false);
        }
    }

    /**
     * After the first data arrives, the state is only ever EMPTY or LOADED. LOADING is set only in
     * onCreateView.
     */
    private void updateSectionState() {
        if (archivedNotes.isEmpty()) {
            noteSection.setState(Section.State.EMPTY);
        } else {
            noteSection.setState(Section.State.LOADED);
        }
    }

    /**
     * Returns true when the selection became empty and the action mode was ended. Callers then
     * return at once, because there is no count or menu to update.
     */
    private boolean clearSelectionIfEmpty() {
        if (noteSection.getSelectionCount() <= 0) {
            getMainActivity().finishActionMode();
            return true;
        }
        return false;
    }

    /**
     * Compares exact classes, because GridLayoutManager extends LinearLayoutManager and instanceof
     * would blur them. updateLayoutManager calls this only after confirming that the class is a
     * grid or staggered grid, so the assertion branch is not reached from there. A missing manager
     * gives -1.
     */
    private int getSpanCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int spanCount;
        if (layoutManager == null) {
            spanCount = -1;
        } else if (StaggeredGridLayoutManager.class.equals(layoutManager.getClass())) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else {
            AppUtils.requireTrue(false);
            spanCount = -1;
        }
        return spanCount;
    }

    /**
     * Blank labels are skipped, and the result is non-null only when every non-blank label is the
     * same. For example, ["Work", "", "Work"] gives "Work", ["Work", "Home"] gives null, and all
     * blank gives null. The dialog receives this as the preselected label.
     */
    private String getCommonLabel() {
        String label = null;
        for (Note note : noteSection.getSelectedNotes()) {
            String newLabel = note.getPlainNote().getLabel();
            if (AppUtils.isBlank(newLabel)) {
                continue;
            }
            if (label == null) {
                label = newLabel;
            } else {
                if (!label.equals(newLabel)) {
                    return null;
                }
            }
        }
        return label;
    }

    /**
     * Returns the exact runtime class, so the equals checks in updateLayoutManager do not treat a
     * GridLayoutManager as a LinearLayoutManager.
     */
    private Class getLayoutManagerClass() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return null;
        }
        return layoutManager.getClass();
    }

    /**
     * The cast requires the host activity to be MainActivity. Every action-mode and snackbar call
     * goes through it.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Reads the stored password once and hands it to handleLockSelection. A null password leads to
     * the setup dialog.
     */
    private void lock() {
        AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this,
                this::handleLockSelection);
    }

    /**
     * Takes the reminder of the first selected note whose reminder is pending. If no note has one,
     * it builds an empty reminder: type None, repeat None, zero timestamps and frequency, and no
     * weekdays.
     */
    private Reminder getSelectedReminder() {
        // Use the first selected note that has a reminder.
        Note firstReminderNote = null;
        for (Note note : noteSection.getSelectedNotes()) {
            if (ReminderUtils.isReminderPending(note)) {
                firstReminderNote = note;
                break;
            }
        }
        Reminder reminder;
        if (firstReminderNote == null) {
            reminder = Reminder.newInstance(Reminder.Type.None, Repeat.None, 0, 0,
                    0, DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE);
        } else {
            PlainNote note = firstReminderNote.getPlainNote();
            reminder = Reminder.newInstance(note.getReminderType(), note.getReminderRepeat(),
                    note.getReminderTimestamp(), note.getReminderEndTimestamp(), note.getReminderRepeatFrequency(),
                    note.getReminderDayOfWeekBitwise());
        }
        return reminder;
    }

    /**
     * Only dismisses the activity's snackbar. The action mode itself is left running.
     */
    private void closeActionMode() {
        getMainActivity().dismissSnackbar();
    }

    /**
     * One TypedValue is reused across the three lookups, which works because each data value is
     * copied into a field right after its lookup. This needs a Context, so it runs in onCreate.
     */
    private void loadThemeColors() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.actionModeStatusBarColor, typedValue, true);
        actionModeStatusBarColor = typedValue.data;
        theme.resolveAttribute(R.attr.archiveStatusBarColor, typedValue, true);
        archiveStatusBarColor = typedValue.data;
        theme.resolveAttribute(R.attr.colorPickerBorderColor, typedValue, true);
        colorPickerBorderColor = typedValue.data;
    }

    /**
     * The dialog is built only when the tab list first emits. getCommonLabel is evaluated at that
     * moment, so it reflects the selection as it is then.
     */
    private void showLabelDialog() {
        AppUtils.observeOnce(labelViewModel.getTabs(), this,
                labels -> {
                    LabelDialogFragment dialog = LabelDialogFragment.newInstance(getCommonLabel(), (ArrayList) labels);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getFragmentManager(), "LABEL_DIALOG_FRAGMENT");
                    AppUtils.logActivityEvent(getActivity(), "LabelDialogFragment");
                });
    }

    /**
     * Leaves notifyOnChange true, so ending the action mode here also fully refreshes the adapter
     * through onDestroyActionMode.
     */
    private void copySelectedNotes() {
        BackupUtils.restoreNotesAsync(trashViewModel, noteSection.getSelectedNotes());
        getMainActivity().finishActionMode();
    }

    /**
     * Returns early until onCreateView has set recyclerView. Unless the section is LOADED, a plain
     * LinearLayoutManager is used whatever layout is chosen. Otherwise the stored layout decides.
     * For list layouts the manager is kept, and only the compact flag and a rebind change. For the
     * grid layouts a new manager is created only when the class differs or the column count
     * changed. For example, a 2-column grid with columnCount now 3 gets a new GridLayoutManager.
     */
    private void updateLayoutManager() {
        if (recyclerView == null) {
            return;
        }
        if (noteSection.getState() != Section.State.LOADED) {
            if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            return;
        }
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        switch (layout) {
            case List:
                // A GridLayoutManager fails this exact-class test, so switching from a grid to
                // List replaces the manager.
                if (LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    if (isCompactList) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                }
                isCompactList = false;
                break;
            case CompactList:
                if (LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    if (!isCompactList) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                }
                isCompactList = true;
                break;
            case Grid: {
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    GridLayoutManager gridLayoutManager =
                            new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    // Grid and CompactGrid differ only in the span-size lookup attached to the new
                    // manager.
                    gridLayoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, gridLayoutManager));
                    recyclerView.setLayoutManager(gridLayoutManager);
                }
                break;
            }
            case CompactGrid:
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    GridLayoutManager gridLayoutManager =
                            new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    gridLayoutManager.setSpanSizeLookup(new CompactGridSpanSizeLookup(this, gridLayoutManager));
                    recyclerView.setLayoutManager(gridLayoutManager);
                }
                break;
            case StaggeredGrid:
                if (!StaggeredGridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    StaggeredGridLayoutManager staggeredGridLayoutManager =
                            new StaggeredGridLayoutManager(AppUtils.columnCount(getLayoutType()),
                                    RecyclerView.VERTICAL);
                    // The staggered manager has no span-size lookup. invalidateSpanAssignments is
                    // the only hook this fragment offers it.
                    recyclerView.setLayoutManager(staggeredGridLayoutManager);
                }
                break;
            default:
                AppUtils.requireTrue(false);
        }
    }

    private void showReminderDialog() {
        // The dialog opens with the reminder built by getSelectedReminder from the current
        // selection.
        ReminderDialogFragment dialog = ReminderDialogFragment.newInstance(getSelectedReminder());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "REMINDER_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ReminderDialogFragment");
    }

    /**
     * The ids are collected before the action mode ends, since ending it clears the selection. The
     * same ids are passed to the undo snackbar.
     */
    private void unarchiveSelected() {
        List<Note> notes = noteSection.getSelectedNotes();
        List<Long> noteIds = new ArrayList<>();
        for (Note note : notes) {
            noteIds.add(note.getPlainNote().getId());
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        long timestamp = System.currentTimeMillis();
        noteViewModel.restoreNotes(noteIds, timestamp);
        {
            int size = notes.size();
            String message = getResources()
                    .getQuantityString(R.plurals.unarchived_template, size, size);
            showUndoSnackbar(noteIds, message);
        }
    }

    /**
     * Follows the same sequence as unarchiveSelected: collect ids, clear notifyOnChange, end the
     * action mode, write, then offer undo. Here the write goes through noteViewModel.trashNotes
     * and the message uses the unarchived_and_pinned plural.
     */
    private void unarchiveAndPinSelected() {
        List<Note> notes = noteSection.getSelectedNotes();
        List<Long> noteIds = new ArrayList<>();
        for (Note note : notes) {
            noteIds.add(note.getPlainNote().getId());
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        long timestamp = System.currentTimeMillis();
        noteViewModel.trashNotes(noteIds, timestamp);
        {
            int size = notes.size();
            String message = getResources()
                    .getQuantityString(R.plurals.unarchived_and_pinned_template, size, size);
            showUndoSnackbar(noteIds, message);
        }
    }

    /**
     * Must run after every dispatch, so the next diff compares against what the adapter now shows.
     * onCreateView also calls it before observing, so the first diff starts from LOADING with both
     * spacing sections hidden.
     */
    private void saveSnapshot() {
        savedFirstSectionFlag = firstItemDecoration.isVisible();
        savedSecondSectionFlag = secondItemDecoration.isVisible();
        previousNotes.clear();
        previousNotes.addAll(Note.copy(archivedNotes));
        savedSectionState = noteSection.getState();
    }

    private void updateSelectionCount() {
        // The action-mode title is just the selection count, for example "3".
        String selectedCount = Integer.toString(noteSection.getSelectionCount());
        getMainActivity().setActionModeTitle(selectedCount);
    }

    private void checkSelectedNotes() {
        List<Long> noteIds = new ArrayList<>();
        List<Note> selectedNotes = noteSection.getSelectedNotes();
        // 如果有未完成的就完成所有，如果都完成了就全部未完成
        boolean hasUnchecked = false;
        for (Note note : selectedNotes) {
            if (!note.getPlainNote().isChecked()) {
                hasUnchecked = true;
                break;
            }
        }
        // For example, [checked, unchecked] gives true for every note, and [checked, checked]
        // gives false for every note.
        boolean isChecked = hasUnchecked;
        List<NoteStatus> noteStatuses = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        for (Note note : selectedNotes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setChecked(isChecked);
            plainNote.setSyncedTimestamp(timestamp);
            long id = plainNote.getId();
            noteIds.add(id);

            // For checklists, the body is recomputed from the note after the flag changes. Only
            // when it differs from the stored body is a NoteStatus queued and the in-memory body
            // and search string replaced. Notes whose body is unchanged send no body update.
            if (plainNote.getType() == PlainNote.Type.Checklist) {
                String plainBody = plainNote.getBody();
                String expectedBody = AppUtils.noteBody(note);
                if (!AppUtils.equalsNullSafe((Object) plainBody, (Object) expectedBody)) {
                    String searchedString = AppUtils.buildShareText(plainNote.getType(),
                            plainNote.isLocked(), plainNote.getTitle(), expectedBody);
                    NoteStatus noteStatus =
                            NoteStatus.create(id, expectedBody, searchedString);
                    noteStatuses.add(noteStatus);

                    plainNote.setBody(expectedBody);
                    plainNote.setSearchedString(searchedString);
                }
            }

            // Re-posts the sticky notification, so it reflects the note's new state.
            StickyNotifications.showStickyNote(note);
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        noteViewModel.updateNotesStatus(noteIds, isChecked, noteStatuses, timestamp);
    }

    private void shareSelected() {
        List<Note> selectedNotes = noteSection.getSelectedNotes();
        // Sharing works only with exactly one note selected. ActionModeCallback also hides the
        // share item otherwise.
        if (selectedNotes.size() != 1) {
            return;
        }
        Note selectedNote = selectedNotes.get(0);
        boolean locked = selectedNote.getPlainNote().isLocked();
        // A locked note needs the password first. The result comes back to onPasswordResult with
        // request code 12.
        if (locked) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this,
                    password -> handleSharePassword(selectedNote, password));
        } else {
            shareNote(selectedNote);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "ArchiveFragment");
    }

    @Override
    public void onReminderRemoved() {
        List<Long> noteIds = new ArrayList<>();
        long updateTimestamp = System.currentTimeMillis();
        for (Note note : noteSection.getSelectedNotes()) {
            ReminderUtils.clearReminder(note);
            ReminderUtils.scheduleNoteReminder(note);
            PlainNote plainNote = note.getPlainNote();
            plainNote.setSyncedTimestamp(updateTimestamp);
            noteIds.add(plainNote.getId());
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        noteViewModel.addLabelsToNotes(noteIds, Collections.emptyList(), updateTimestamp);
    }

    @Override
    public void unstick() {
        List<Long> noteIds = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        for (Note note : noteSection.getSelectedNotes()) {
            PlainNote plainNote = note.getPlainNote();
            long id = plainNote.getId();
            StickyNotifications.unstickNote(note);
            plainNote.setSyncedTimestamp(timestamp);
            noteIds.add(id);
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        NoteRepository2.INSTANCE.setNotesStickyAsync(noteIds, false, StickyIcon.None, timestamp);
    }

    /**
     * Also true before the first data arrives, because archivedNotes starts empty.
     */
    public boolean hasNoNotes() {
        return archivedNotes.isEmpty();
    }

    public void showLayoutDialog() {
        LayoutPickerDialog dialog = LayoutPickerDialog
                .newInstance(WeNoteOptions.INSTANCE.getLayout(getLayoutType()));
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "LAYOUT_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "LayoutDialogFragment");
    }

    /**
     * Safe to call before onCreateView, when the adapter does not exist yet.
     */
    public void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showSortDialog() {
        SortDialogFragment dialog = SortDialogFragment.newInstance(FragmentType.Archive);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "SORT_INFO_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "SortInfoDialogFragment");
    }

    /**
     * Always sorts first. Only onItemMoved bypasses the sort, by calling updateNotes with false.
     */
    private void refreshNotes(List<Note> notes) {
        updateNotes(notes, true);
    }

    /**
     * Request code 1 routes the editor's result to onActivityResult, where the result code picks
     * save, trash, unarchive or delete. The fragment type is cast to Parcelable to select that
     * putExtra overload.
     */
    private void openNote(@NonNull Note note) {
        AppUtils.requireTrue(note != null);
        Intent openNoteIntent = new Intent(getContext(), NewGenericFragmentActivity.class);
        openNoteIntent.putExtra("INTENT_EXTRA_NOTE", note);
        openNoteIntent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Archive);

        startActivityForResult(openNoteIntent, 1);
        closeActionMode();
    }

    /**
     * The view models are scoped to the activity, so they are shared with its other fragments.
     * They must exist before onCreateView, which observes noteViewModel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadThemeColors();

        noteViewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
        labelViewModel = ViewModelProviders.of(getActivity()).get(TabInfoViewModel.class);
        trashViewModel = ViewModelProviders.of(getActivity()).get(StatusViewModel.class);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Only staggered grids keep span assignments. Linear and regular grid managers are left
     * untouched.
     */
    @Override
    public void invalidateSpanAssignments() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            staggeredGridLayoutManager.invalidateSpanAssignments();
        }
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter() {
        return adapter;
    }

    /**
     * List layouts get the full date and time of a reminder. All grid layouts get the shorter
     * date-or-time form.
     */
    @Override
    public NoteListView.ReminderDisplayMode getReminderDisplayMode() {
        Layout layoutType = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        if (layoutType == Layout.List
                || layoutType == Layout.CompactList) {
            return NoteListView.ReminderDisplayMode.ACTIVE_DATE_AND_TIME;
        }
        return NoteListView.ReminderDisplayMode.ACTIVE_DATE_OR_TIME;
    }

    @Override
    public NoteSectionListener getItemListener() {
        return sectionListener;
    }

    /**
     * Selection mode is defined entirely by whether the activity currently holds an action mode.
     */
    @Override
    public boolean isSelectionMode() {
        return getMainActivity().hasActionMode();
    }

    /**
     * Every layout lookup and store in this fragment uses this key, including columnCount and the
     * layout options.
     */
    @Override
    public LayoutType getLayoutType() {
        return LayoutType.All;
    }

    @Override
    public long getActiveDateTimestamp(NoteSection section) {
        return 0;
    }

    /**
     * The reminder alarm and the sticky notification for the id are cancelled before the note is
     * deleted.
     */
    private void deleteNoteFromIntent(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        long noteId = note.getPlainNote().getId();
        ReminderUtils.cancelAlarm(noteId);
        StickyNotifications.cancelNotification(noteId);
        noteViewModel.deleteNote(note);
    }

    /**
     * The note must come back archived. It is saved as unarchived, and the message picks the
     * pinned plural when the note is pinned. The undo snackbar gets a single-element id list.
     */
    private void unarchiveNoteFromIntent(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();

        AppUtils.requireTrue(plainNote.isArchived());

        plainNote.setArchived(false);
        plainNote.setSyncedTimestamp(System.currentTimeMillis());
        noteViewModel.saveNote(note);
        String message;
        if (plainNote.isPinned()) {
            message =
                    getResources().getQuantityString(R.plurals.unarchived_and_pinned_template, 1, 1);
        } else {
            message = getResources().getQuantityString(R.plurals.unarchived_template, 1, 1);
        }
        List<Long> noteIds = new ArrayList<>();
        noteIds.add(note.getPlainNote().getId());
        showUndoSnackbar(noteIds, message);
    }

    /**
     * Linear search through the palette. It returns -1 when the color is not a palette entry.
     */
    private int findColorIndex(@ColorInt int newColor) {
        if (colors == null) {
            colors = PlainNote.getColors();
        }
        for (int i = 0, n = colors.length; i < n; ++i) {
            if (colors[i] == newColor) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from openNote. Result codes 2, 4 and 7 are the editor's trash,
        // unarchive and delete outcomes, and RESULT_OK means save.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                editNoteFromIntent(data);
            } else if (resultCode == 2) {
                trashNoteFromIntent(data);
            } else if (resultCode == 4) {
                unarchiveNoteFromIntent(data);
            } else if (resultCode == 7) {
                deleteNoteFromIntent(data);
            }
        } else if (requestCode == 12) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // Revoke all Uris
                Context context = getContext();
                List<Note> selectedNotes = noteSection.getSelectedNotes();
                if (selectedNotes.size() == 1) {
                    Note note = selectedNotes.get(0);
                    for (Uri uri : ShareHelper.getAttachmentUris(getContext(),
                            note.getAttachments())) {
                        context.revokeUriPermission(uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            }
            getMainActivity().finishActionMode();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unlocked notes open at once. Locked ones go through handleSetupPasswordForNote, and the open
     * happens in onPasswordResult with code 10.
     */
    private void openNoteOrUnlock(Note note) {
        boolean locked = note.getPlainNote().isLocked();
        if (locked) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this,
                    password -> handleSetupPasswordForNote(note, password));
        } else {
            openNote(note);
        }
    }

    /**
     * The undo action passes the same ids to noteViewModel.removeNotes with a fresh timestamp.
     */
    private void showUndoSnackbar(List<Long> noteIds, String message) {
        View.OnClickListener onClickListener = v -> {
            long timestamp = System.currentTimeMillis();
            noteViewModel.removeNotes(noteIds, timestamp);
        };
        getMainActivity().showSnackbar(message, R.string.undo, onClickListener);
    }

    /**
     * Asserts that the returned note is not trashed, then saves it with a new sync timestamp.
     */
    private void editNoteFromIntent(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();
        AppUtils.requireTrue(!plainNote.isTrashed() && plainNote.getTrashedTimestamp() == 0);

        long timestamp = System.currentTimeMillis();
        note.getPlainNote().setSyncedTimestamp(timestamp);
        noteViewModel.saveNote(note);
    }

    /**
     * With no stored password, the setup dialog opens for this note. Otherwise the password prompt
     * opens in Edit mode. Both target request code 10.
     */
    private void handleSetupPasswordForNote(Note note, Password password) {
        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance(note);
            dialog.setTargetFragment(this, 10);
            dialog.show(getFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Edit, note,
                    this, 10, getActivity());
        }
    }

    /**
     * The cast expects getSelectedNotes to return an ArrayList. An empty selection shows nothing.
     * The prompt type follows hasUnlockedNote: for example, [locked, unlocked] gives Lock, and
     * [locked, locked] gives Unlock.
     */
    private void handleLockSelection(Password password) {
        ArrayList<Note> selectedNotes = (ArrayList<Note>) noteSection.getSelectedNotes();
        if (selectedNotes.isEmpty()) {
            return;
        }
        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
            dialog.setTargetFragment(this, 9);
            dialog.show(getFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password, hasUnlockedNote(selectedNotes)
                    ? InputPasswordDialogType.Lock : InputPasswordDialogType.Unlock, null, this,
                    9, getActivity());
        }
    }

    /**
     * Same branching as the lock flow, but for one note and request code 12, which
     * onPasswordResult turns into shareNote.
     */
    private void handleSharePassword(Note selectedNote, Password password) {
        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
            dialog.setTargetFragment(this, 12);
            dialog.show(getFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Share, selectedNote,
                    this, 12, getActivity());
        }
    }

    /**
     * Text notes share their plain body. Every other type shares its checklists flattened to
     * ordered text, together with the note's attachments.
     */
    private void shareNote(Note selectedNote) {
        PlainNote plainNote = selectedNote.getPlainNote();
        String title = plainNote.getTitle();
        String body;
        if (plainNote.getType() == PlainNote.Type.Text) {
            body = plainNote.getPlainBody();
        } else {
            body = AppUtils.checklistsToTextOrdered(plainNote.getChecklists());
        }
        ShareHelper.share(this, getContext(), title, body,
                selectedNote.getAttachments());
        AppUtils.logEvent("ArchiveFragment", "share", null);
    }

    /**
     * Only the archive section is served. Any other section type fails the assertion.
     */
    @Override
    public List<Note> getSectionNotes(NoteSection section) {
        AppUtils.requireTrue(section.getType() ==
                NoteSection.Type.Archive);
        return archivedNotes;
    }

    @Override
    public boolean isLabelVisible() {
        return true;
    }

    /**
     * Setup order matters here. Sections are added before the adapter is attached. The state
     * starts as LOADING, so the spacing sections are hidden and a linear manager is used. The
     * snapshot is saved before observing, so the first data has a baseline to diff against.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.archive_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        adapter = new NoteListAdapter();
        firstItemDecoration = new SpacingSection(this,
                AppUtils.dpToPixels(8.0F), getLayoutType());
        secondItemDecoration = new SpacingSection(this,
                AppUtils.dpToPixels(16.0F), getLayoutType());
        noteSection = new NoteSection(this,
                R.layout.archive_empty_section, NoteSection.Type.Archive);
        adapter.addSection(firstItemDecoration);
        adapter.addSection(noteSection);
        adapter.addSection(secondItemDecoration);

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new NoteItemDecoration());

        noteSection.setState(Section.State.LOADING);
        noteSection.setHasHeader(false);
        noteSection.setHasFooter(false);
        updateItemDecorations();
        updateLayoutManager();

        // Turning off change animations makes DiffUtil change events rebind items in place without
        // a crossfade. The cast expects the default animator, which is a SimpleItemAnimator.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        selectionHelper = new TabTouchCallback(
                false, noteSection);
        // The ItemTouchHelper drives drag reordering. onDestroyActionMode re-enables drag on
        // selectionHelper, and onSelectionCleared disables it while an action mode exists.
        itemTouchHelper = new ItemTouchHelper(selectionHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        saveSnapshot();

        // Removing this owner's observers first keeps a recreated view from adding a second
        // registration.
        noteViewModel.getCachedNotes().removeObservers(this);
        noteViewModel.getCachedNotes().observe(this, notesObserver);

        getMainActivity().updateToolbarForType(FragmentType.Archive);
        return view;
    }

    @Override
    public void selectIcon(StickyIcon stickyIcon) {
        // A premium icon without the unlocked feature only opens the shop. No note is changed and
        // the action mode stays open.
        if (stickyIcon.stickyIconCategory.premium &&
                !ShopUtils.isUnlocked(Feature.StickIcon)) {
            ShopUtils.showShopDialog(getFragmentManager(), Shop.StickIcon);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
            return;
        }
        List<Long> noteIds = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        for (Note note : noteSection.getSelectedNotes()) {
            PlainNote plainNote = note.getPlainNote();
            long id = plainNote.getId();
            plainNote.setSticky(true);
            plainNote.setStickyIcon(stickyIcon);
            plainNote.setSyncedTimestamp(timestamp);
            noteIds.add(id);
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        NoteRepository2.INSTANCE.setNotesStickyAsync(noteIds, true, stickyIcon,
                timestamp);
    }

    /**
     * The custom color is looked up in the palette, giving -1 for an off-palette color. Unless
     * ThemeHelper.isNoneSet holds for that index, customColor is reset to 0. The resulting pair is
     * stored as the default and applied to every selected note, whose sticky notification is then
     * refreshed.
     */
    @Override
    public void onColorSelected(int schemeColor, int customColor) {
        int colorIndex = findColorIndex(customColor);
        if (!ThemeHelper.isNoneSet(colorIndex)) {
            customColor = 0;
        }

        // Remember the chosen color
        WeNoteOptions.setSelectedColorIndex(colorIndex);
        WeNoteOptions.setSelectedCustomColor(customColor);

        List<Long> noteIds = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        for (Note note : noteSection.getSelectedNotes()) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setColorIndex(colorIndex);
            plainNote.setCustomColor(customColor);
            plainNote.setSyncedTimestamp(timestamp);
            noteIds.add(plainNote.getId());

            StickyNotifications.showStickyNote(note);
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        noteViewModel.updateNotesAppearance(noteIds, colorIndex, customColor, Collections.emptyList(),
                timestamp);
    }

    /**
     * The backup copy is taken before any field changes, so undo restores the archived state. The
     * note is marked trashed, unarchived and unpinned, with the trashed and sync timestamps set to
     * the same value.
     */
    private void trashNoteFromIntent(Intent data) {
        Note note = data.getParcelableExtra("INTENT_EXTRA_NOTE");
        PlainNote plainNote = note.getPlainNote();
        AppUtils.requireTrue(!plainNote.isTrashed() &&
                plainNote.getTrashedTimestamp() == 0);

        List<NoteItem> backupNoteItems = new ArrayList<>();
        backupNoteItems.add(NoteItem.create(note.copy()));

        plainNote.setTrashed(true);

        ReminderUtils.clearReminder(note);
        ReminderUtils.scheduleNoteReminder(note);
        StickyNotifications.unstickNote(note);

        plainNote.setArchived(false);
        plainNote.setPinned(false);
        long timestamp = System.currentTimeMillis();
        plainNote.setTrashedTimestamp(timestamp);
        plainNote.setSyncedTimestamp(timestamp);

        noteViewModel.saveNote(note);
        String message = getResources().getQuantityString(R.plurals.moved_to_trash_template, 1, 1);
        showTrashUndoSnackbar(backupNoteItems, message);
    }

    /**
     * With filtering, sortNotes returns order entries. If any exist, they are written and the
     * method returns without touching the adapter, leaving the display on the previous snapshot.
     * The rendering below runs only when no order entries come back, or when filter is false.
     */
    private void updateNotes(List<Note> noteList, boolean filter) {
        if (filter) {
            List<TabOrderEntry> orderOnly = AppUtils.sortNotes(
                    noteList, WeNoteOptions.INSTANCE.getArchiveSortInfo());
            if (!orderOnly.isEmpty()) {
                noteViewModel.updateNoteOrders(orderOnly);
                return;
            }
        }
        archivedNotes.clear();
        archivedNotes.addAll(noteList);
        updateSectionState();
        updateItemDecorations();
        updateLayoutManager();
        Section.State sectionState = noteSection.getState();
        // New and saved values are passed in pairs: spacing visibility, note lists and section
        // state. The diff therefore covers the spacing sections and the empty view as well as the
        // notes.
        DiffUtil.calculateDiff(new NoteDiffCallback(
                firstItemDecoration.isVisible(), savedFirstSectionFlag,
                secondItemDecoration.isVisible(), savedSecondSectionFlag,
                archivedNotes, previousNotes, sectionState, savedSectionState)).dispatchUpdatesTo(adapter);
        saveSnapshot();

        getMainActivity().updateMenuVisibility(FragmentType.Archive);
    }

    /**
     * An empty list gives false. One unlocked note is enough for true.
     */
    private static boolean hasUnlockedNote(List<Note> selectedNotes) {
        boolean hasUnlockedNote = false;
        for (Note note : selectedNotes) {
            if (!note.getPlainNote().isLocked()) {
                hasUnlockedNote = true;
                break;
            }
        }
        return hasUnlockedNote;
    }

    /**
     * The choice is stored first, because refreshNotes reads it back through getArchiveSortInfo
     * when sorting the cached list.
     */
    @Override
    public void onSortChanged(SortInfo sortInfo) {
        WeNoteOptions.INSTANCE.setArchiveSortInfo(sortInfo);
        refreshNotes((List) noteViewModel.getCachedNotes().getValue());
    }

    /**
     * Undo uses the backup copies, not the live notes. It reschedules each copy's reminder,
     * re-posts its sticky notification, and then writes the copies back.
     */
    private void showTrashUndoSnackbar(List<NoteItem> noteItems, String message) {
        View.OnClickListener onClickListener = v -> {
            for (NoteItem noteItem : noteItems) {
                Note note = noteItem.note;
                ReminderUtils.scheduleNoteReminder(note);
                StickyNotifications.showStickyNote(note);
            }
            long timestamp = System.currentTimeMillis();
            noteViewModel.updateNotesWithLabels(noteItems, Collections.emptyList(), timestamp);
        };
        getMainActivity().showSnackbar(message, R.string.undo, onClickListener);
    }

    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }

    @Override
    public void onPasswordResult(int requestCode, @Nullable Note note) {
        // Request code 9 toggles the lock state: true if any selected note is unlocked, else
        // false. Only notes whose state changes get a new body. For example, locking [unlocked A,
        // locked B] encrypts A's plain body and queues its NoteStatus, while B only gets the
        // timestamp. Unlocking stores the plain body as is.
        if (requestCode == 9) {
            List<Long> noteIds = new ArrayList<>();
            List<Note> selectedNotes = noteSection.getSelectedNotes();
            boolean targetState = hasUnlockedNote(selectedNotes);

            List<NoteStatus> noteStatuses = new ArrayList<>();
            long timestamp = System.currentTimeMillis();
            for (Note selectedNote : selectedNotes) {
                PlainNote plainNote = selectedNote.getPlainNote();
                boolean oldState = plainNote.isLocked();
                String plainBody = plainNote.getPlainBody();
                plainNote.setLocked(targetState);
                plainNote.setSyncedTimestamp(timestamp);
                long id = plainNote.getId();
                noteIds.add(id);
                if (oldState != targetState) {
                    String body;
                    if (targetState) {
                        body = PasswordHelper.encrypt(plainBody);
                    } else {
                        body = plainBody;
                    }
                    String searchedString = AppUtils.buildShareText(plainNote.getType(),
                            targetState, plainNote.getTitle(), body);
                    NoteStatus noteStatus =
                            NoteStatus.create(id, body, searchedString);
                    noteStatuses.add(noteStatus);

                    plainNote.setBody(body);
                    plainNote.setSearchedString(searchedString);

                    StickyNotifications.showStickyNote(selectedNote);
                }
            }
            notifyOnChange = false;
            getMainActivity().finishActionMode();
            noteViewModel.setNotesFlags(noteIds, targetState, noteStatuses, timestamp);
        } else if (requestCode == 10) {
            openNote(note);
        } else if (requestCode == 12) {
            shareNote(note);
        } else {
            AppUtils.requireTrue(false);
        }
    }

    @Override
    public void onLayoutChanged(Layout layout) {
        WeNoteOptions.INSTANCE.setLayout(getLayoutType(), layout);
        updateLayoutManager();
    }

    @Override
    public int getHeaderTopPadding(NoteSection section) {
        return 0;
    }

    @Override
    public boolean isItemSelected(NoteSection section, int position) {
        return false;
    }

    @Override
    public CharSequence getHeaderText(NoteSection section) {
        return null;
    }

    @Override
    public View.OnClickListener getFooterClickListener() {
        return null;
    }

    @Override
    public boolean isLongClickSupported() {
        return true;
    }

    @Override
    public int getSpacerHeight(NoteSection section) {
        return 0;
    }

    @Override
    public void setCurrentNote(Note note) {

    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder footerViewHolder) {

    }

    @Override
    public void onLabelSelected(String label) {
        List<Long> noteIds = new ArrayList<>();
        for (Note note : noteSection.getSelectedNotes()) {
            noteIds.add(note.getPlainNote().getId());
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        long timestamp = System.currentTimeMillis();
        noteViewModel.moveNotesToLabel(noteIds, label, timestamp);
    }

    @Override
    public void onReminderSet(Reminder reminder) {
        List<Note> selectedNotes = new ArrayList<>();
        long timestamp = System.currentTimeMillis();
        // 应用到选中笔记上
        for (Note noteInfo : noteSection.getSelectedNotes()) {
            ReminderUtils.applyReminder(noteInfo, reminder);
            ReminderUtils.scheduleNoteReminder(noteInfo);
            noteInfo.getPlainNote().setSyncedTimestamp(timestamp);
            selectedNotes.add(noteInfo);
        }
        notifyOnChange = false;
        getMainActivity().finishActionMode();
        noteViewModel.updateNotesLabels(selectedNotes, Collections.emptyList());
    }

    @Override
    public Note getCurrentNote() {
        return null;
    }

    /**
     * Turns note-section events into action-mode changes. It keeps the callback created on
     * long-click, so later clicks can update its menu.
     */
    private class SectionListener implements NoteSectionListener {

        private ActionModeCallback actionModeCallback;

        @Override
        public void onSelectionCleared() {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity.hasActionMode()) {
                selectionHelper.setDragEnabled(false);
            }
            List<Note> noteList = (List) noteViewModel.getCachedNotes().getValue();
            List<TabOrderEntry> orderEntries = AppUtils.reorderNotes(noteList);
            noteViewModel.updateNoteOrders(orderEntries);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
            NoteSection section = (NoteSection) adapter.getSectionForPosition(fromPosition);
            List<Note> notes = section.getNotes();
            int fromIndex = adapter.getPositionInSection(fromPosition);
            int toIndex = adapter.getPositionInSection(toPosition);
            Note firstNote = notes.get(fromIndex);
            Note secondNote = notes.get(toIndex);

            List<Note> allNotes = (List) noteViewModel.getCachedNotes().getValue();
            allNotes.set(fromIndex, secondNote);
            allNotes.set(toIndex, firstNote);

            updateNotes(allNotes, false);

            if (isSelectionMode()) {
                notifyOnChange = false;
                getMainActivity().finishActionMode();
            }

            WeNoteOptions.INSTANCE
                    .setArchiveSortInfo(SortInfo.None);
        }

        @Override
        public void onItemLongClicked(NoteSection section, View view, int position) {
            MainActivity mainActivity = getMainActivity();
            if (!mainActivity.hasActionMode()) {
                boolean hasAnyLabel = hasAnyLabel();
                boolean hasAllChecked = hasAllChecked();
                boolean hasAllLocked = hasAllLocked();
                actionModeCallback = new ActionModeCallback(hasAnyLabel,
                        hasAllChecked, hasAllLocked);
                mainActivity.startActionMode(actionModeCallback);
                closeActionMode();
            } else {
                if (clearSelectionIfEmpty()) {
                    return;
                }
            }
            updateSelectionCount();
        }

        @Override
        public void onItemClicked(NoteSection section, View view, int position) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity.hasActionMode()) {
                if (clearSelectionIfEmpty()) {
                    return;
                }
                updateSelectionCount();
                if (actionModeCallback != null) {
                    actionModeCallback.setHasLabel(hasAnyLabel());
                    actionModeCallback.setAllChecked(hasAllChecked());
                    actionModeCallback.setSelectedCount(noteSection.getSelectedNotes().size());
                }
            } else {
                Note note = (Note) section.getNotes().get(position);
                openNoteOrUnlock(note);
            }
        }

        /**
         * True as soon as one selected note has a non-blank label. This switches the menu title
         * between changing and adding a label.
         */
        private boolean hasAnyLabel() {
            boolean hasAnyLabel = false;
            for (Note noteInfo : noteSection.getSelectedNotes()) {
                if (!AppUtils.isBlank(noteInfo.getPlainNote().getLabel())) {
                    hasAnyLabel = true;
                    break;
                }
            }
            return hasAnyLabel;
        }

        /**
         * For example, [checked, checked] gives true and [checked, unchecked] gives false. The
         * result decides the check item's title.
         */
        private boolean hasAllChecked() {
            List<Note> selectedNotes = noteSection.getSelectedNotes();
            boolean isAllChecked = true;
            for (Note note : selectedNotes) {
                if (!note.getPlainNote().isChecked()) {
                    isAllChecked = false;
                    break;
                }
            }
            // Empty list is simply unchecked
            return isAllChecked && !selectedNotes.isEmpty();
        }

        /**
         * Same rule as hasAllChecked, applied to the lock flag. It decides the lock item's title.
         */
        private boolean hasAllLocked() {
            List<Note> selectedNotes = noteSection.getSelectedNotes();
            boolean isAllLocked = true;
            for (Note note : selectedNotes) {
                if (!note.getPlainNote().isLocked()) {
                    isAllLocked = false;
                    break;
                }
            }
            // Empty list is simply unlocked
            return isAllLocked && !selectedNotes.isEmpty();
        }
    }

    /**
     * Caches the flags and menu items, so the setters can run before the menu exists and
     * onPrepareActionMode reapplies them later. After that, each setter updates both the field and
     * the visible title.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        private int selectedCount;
        private boolean hasLabel;
        private boolean allChecked;
        private boolean allLocked;

        private MenuItem labelItem;
        private MenuItem checkItem;
        private MenuItem lockItem;
        private MenuItem shareItem;

        public ActionModeCallback(boolean hasLabel, boolean allChecked, boolean allLocked) {
            this.hasLabel = hasLabel;
            this.allChecked = allChecked;
            this.allLocked = allLocked;
            // Starts at 1, so share is visible when the menu is first prepared. onItemClicked sets
            // the real count later.
            selectedCount = 1;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The items are looked up again on each prepare, so the setters always act on the
            // current menu.
            labelItem = menu.findItem(R.id.action_label);
            checkItem = menu.findItem(R.id.action_check);
            lockItem = menu.findItem(R.id.action_lock);
            shareItem = menu.findItem(R.id.action_share);

            MenuItem pinItem = menu.findItem(R.id.action_pin);
            Drawable pinIcon = pinItem.getIcon();
            pinIcon.setColorFilter(-1, PorterDuff.Mode.SRC_ATOP);
            pinItem.setTitle(R.string.action_pin);

            setHasLabel(hasLabel);
            setAllChecked(allChecked);
            setAllLocked(allLocked);
            setSelectedCount(selectedCount);
            return true;
        }

        public void setAllLocked(boolean allLocked) {
            this.allLocked = allLocked;
            if (lockItem != null) {
                if (allLocked) {
                    lockItem.setTitle(R.string.action_unlock);
                } else {
                    lockItem.setTitle(R.string.action_lock);
                }
            }
        }

        public void setAllChecked(boolean allChecked) {
            this.allChecked = allChecked;
            if (checkItem != null) {
                if (allChecked) {
                    checkItem.setTitle(R.string.action_uncheck);
                } else {
                    checkItem.setTitle(R.string.action_check);
                }
            }
        }

        public void setHasLabel(boolean hasLabel) {
            this.hasLabel = hasLabel;
            if (labelItem != null) {
                if (hasLabel) {
                    labelItem.setTitle(R.string.action_change_label);
                } else {
                    labelItem.setTitle(R.string.action_add_label);
                }
            }
        }

        /**
         * The share item is shown only for exactly one selected note, matching shareSelected's
         * check.
         */
        public void setSelectedCount(int selectedCount) {
            this.selectedCount = selectedCount;
            if (shareItem != null) {
                if (selectedCount == 1) {
                    shareItem.setVisible(true);
                } else {
                    shareItem.setVisible(false);
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.archive_action_mode_menu, menu);
            // The status bar color is applied only while the fragment is still attached to an
            // activity.
            if (getActivity() != null) {
                getMainActivity().setStatusBarColor(actionModeStatusBarColor);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            // Each item runs its command and then logs the item's name. Unknown ids return false.
            switch (item.getItemId()) {
                case R.id.action_delete: {
                    moveSelectedToTrash();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_delete");
                    return true;
                }

                case R.id.action_make_a_copy: {
                    copySelectedNotes();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_make_a_copy");
                    return true;
                }

                case R.id.action_label: {
                    showLabelDialog();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_label");
                    return true;
                }

                case R.id.action_reminder: {
                    showReminderDialog();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_reminder");
                    return true;
                }

                case R.id.action_pin: {
                    unarchiveAndPinSelected();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_pin");
                    return true;
                }

                case R.id.action_color: {
                    showColorPickerDialog();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_color");
                    return true;
                }

                case R.id.action_unarchive: {
                    unarchiveSelected();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_unarchive");
                    return true;
                }

                case R.id.action_check: {
                    checkSelectedNotes();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_check");
                    return true;
                }

                case R.id.action_share: {
                    shareSelected();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_share");
                    return true;
                }

                case R.id.action_lock: {
                    lock();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_lock");
                    return true;
                }

                case R.id.action_stick: {
                    showStickyIconDialog();
                    AppUtils.logEvent("ArchiveFragment", "action_mode",
                            "action_stick");
                    return true;
                }

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            getMainActivity().finishActionMode();
            noteSection.clearSelection();
            if (notifyOnChange) {
                adapter.notifyDataSetChanged();
            } else {
                notifyOnChange = true;
            }
            selectionHelper.setDragEnabled(true);
            if (getActivity() != null) {
                getMainActivity().setStatusBarColor(archiveStatusBarColor);
            }
        }
    }

    /**
     * One shared instance, so the removeObservers and observe pairing in onCreateView never leaves
     * two copies registered.
     */
    private class NotesObserver implements Observer<List<Note>> {

        @Override
        public void onChanged(List<Note> notes) {
            refreshNotes(notes);
        }
    }
}
