/*
 * Shows one tab of notes as a RecyclerView split into pinned and normal sections, with spacers and
 * a sync or backup message section around them, or hosts a CalendarFragment child for calendar
 * tabs. applyTabs works out which tab to show and subscribes notesObserver to that tab's LiveData.
 * Each delivery goes through submitNotesWithAnimation, which splits the notes, updates section
 * states and the layout manager, and diffs against the snapshot taken after the previous render. A
 * long click starts an action mode whose menu actions change the selected Note objects in place,
 * end the action mode, redisplay, and then write through the view models or repositories. Trash
 * and archive also remove notes from the cached lists and offer a snackbar undo.
 */
package com.meltevia.wenote.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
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

import com.google.android.material.tabs.TabLayout;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.calendar.CalendarFragment;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.message.MessageAdapter;
import com.meltevia.wenote.message.MessageInfo;
import com.meltevia.wenote.message.MessageListener;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.StatusViewModel;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.note.label.LabelDialogFragment;
import com.meltevia.wenote.note.label.LabelDialogListener;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.recyclerview.TabTouchCallback;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderDialogFragment;
import com.meltevia.wenote.reminder.ReminderListener;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.NoteStatus;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.section.SpacingSection;
import com.meltevia.wenote.share.ShareHelper;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.sticky.StickyIconDialogFragment;
import com.meltevia.wenote.sticky.StickyIconListener;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the NoteListView its sections read from, and as the target fragment for the message,
 * color, label, reminder, password and sticky icon callbacks; each dialog is attached with
 * setTargetFragment(this, ...).
 */
public class DashboardFragment extends Fragment implements NoteListView,
        MessageListener,
        ColorPickerListener,
        LabelDialogListener,
        ReminderListener,
        InputPasswordListener,
        StickyIconListener {
    /**
     * Request codes given to setTargetFragment and the password prompts; onPasswordResult and
     * onActivityResult branch on them to decide whether to lock, open or share.
     */
    private static final int REQUEST_CODE_LOCK_NOTE = 9;
    private static final int REQUEST_CODE_EDIT_NOTE = 10;
    private static final int REQUEST_CODE_SHARE_NOTE = 12;

    /**
     * Filled by snapshotState with Note.copy of the shown lists; because they are copies, later
     * in-place edits to the live Note objects appear as changes in the next diff.
     */
    private final List<Note> pinnedNotesBackup = new ArrayList<>();
    private final List<Note> normalNotesBackup = new ArrayList<>();
    private final NoteSectionListener sectionsCallback = new NoteItemCallback();
    private final NotesObserver notesObserver = new NotesObserver();
    private final View.OnClickListener newTextClickListener = new NewTextNoteClickListener();
    /**
     * One mutable instance rewritten by updateMessageInfo and returned by getMessageInfo;
     * snapshotState keeps a copy so the diff can see when the prompt changes.
     */
    private final MessageInfo messageInfo = new MessageInfo(MessageInfo.Type.None, 0, false);
    /**
     * Current split of the tab's notes, filled only by submitNotesWithAnimation and cleared by
     * applyTabs; getSectionNotes hands these very lists to the two NoteSections.
     */
    private final List<Note> pinnedNotes = new ArrayList<>();
    private final List<Note> normalNotes = new ArrayList<>();
    //--------------------------------------------------------------------------
    // View Components
    //--------------------------------------------------------------------------
    SectionedRecyclerViewAdapter notesAdapter;
    private RecyclerView recyclerView;
    private SpacingSection pinnedSpacing;
    private SpacingSection normalSpacing;
    private MessageAdapter messageSection;
    private NoteSection pinnedSection;
    private NoteSection normalSection;
    //--------------------------------------------------------------------------
    // ViewModels
    //--------------------------------------------------------------------------
    private NoteViewModel noteViewModel;
    private TabInfoViewModel tabViewModel;
    private StatusViewModel copyViewModel;
    //--------------------------------------------------------------------------
    // Notes of the current tab
    //--------------------------------------------------------------------------
    private LiveData<List<Note>> notesLiveData;
    //--------------------------------------------------------------------------
    // Last snapshot
    //--------------------------------------------------------------------------
    private boolean lastPinnedHeaderShown;
    /**
     * These last-rendered values are written only by snapshotState and serve as the old side of
     * NotesDiffCallback.
     */
    private boolean lastNormalHeaderShown;
    private MessageInfo lastMessageInfo;
    private boolean lastPinnedEmpty;
    private boolean lastNormalEmpty;
    private Section.State lastPinnedLoadingState;
    private Section.State lastNormalLoadingState;
    /**
     * Null until the first applyTabs call; isCalendarTab treats null as a list tab.
     */
    private TabInfo tabInfo;
    private ItemTouchHelper itemTouchHelper;
    private TabTouchCallback noteSectionController;
    /**
     * Actions that redraw the notes themselves set this to false before finishActionMode, so
     * onDestroyActionMode skips its full notifyDataSetChanged once and then sets it back to true.
     */
    private boolean adapterNeedsNotify = true;
    /**
     * True while the LinearLayoutManager serves the CompactList layout; List and CompactList keep
     * the same manager, so this flag is what tells updateLayoutManager a full rebind is needed
     * when switching.
     */
    private boolean compactList;
    /**
     * Starts from the fragment arguments and is corrected by applyTabs when the tab has moved to
     * another index.
     */
    private int tabIndex;
    //--------------------------------------------------------------------------
    // Action mode theme colors
    //--------------------------------------------------------------------------
    private int actionModeStatusBarColor;
    /**
     * Theme colors resolved once in onCreate; the action mode switches the status bar and tab
     * layout to the action mode colors and restores the primary colors when it ends.
     */
    private int actionModeBackgroundColor;
    private int pinColor;
    private int primaryColor;
    private int primaryDarkColor;
    /**
     * Loaded lazily from PlainNote.getColors by whichever of showColorPicker or findColorIndex
     * runs first.
     */
    private int[] noteColors;

    /**
     * Returns true at the first note that is not locked; an empty list or an all-locked list gives
     * false. This decides whether the lock action locks or unlocks.
     */
    private static boolean hasUnlockedNote(List<Note> notes) {
        for (Note note : notes) {
            if (!note.getPlainNote().isLocked()) {
                return true;
            }
        }

        return false;
    }

    private void observeTabs() {
        if (tabViewModel == null) {
            return;
        }

        // Fetches the tab list through AppUtils.observeOnce and hands it to applyTabs; returns
        // without doing anything before onCreate has set tabViewModel.
        AppUtils.observeOnce(tabViewModel.getTabs(), this, t -> applyTabs(t));
    }

    private void lock() {
        // The stored password decides in handleLockPassword whether the setup dialog or the
        // lock/unlock prompt opens.
        AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, p -> handleLockPassword(p));
    }

    private void reloadTabsIfAttached() {
        // Without a view there is no recyclerView or section for applyTabs to update, so reloading
        // waits for onCreateView, which calls observeTabs itself.
        if (getView() == null) {
            return;
        }

        observeTabs();
    }

    private void trashSelected() {
        List<Note> selectedNotes = getSelectedNotes();

        // trashNotes walks the selection and the cached all-notes list backwards together, so the
        // selection must be in the same order as that list; sorting by the order field puts it
        // there.
        sortNotesByOrder(selectedNotes);

        trashNotes(selectedNotes);
    }

    private void showReminderDialog() {
        ReminderDialogFragment dialog = ReminderDialogFragment.newInstance(buildReminder());
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "REMINDER_DIALOG_FRAGMENT");

        AppUtils.logActivityEvent(getActivity(), "ReminderDialogFragment");
    }

    /**
     * Builds sort entries for all notes with the current sort setting, and as a side effect sorts
     * this tab's cached list in place by order; callers pass the entries to the view model
     * together with the edited ids, and must call this before rendering.
     */
    private List<TabOrderEntry> collectSyncEntries() {
        List<Note> allNotes = noteViewModel.getAllNotes().getValue();
        List<TabOrderEntry> allEntries = AppUtils.sortNotes(allNotes, WeNoteOptions.INSTANCE.getNotesSortInfo());
        sortNotesByOrder(notesLiveData.getValue());
        return allEntries;
    }

    /**
     * Records what is now on screen so the next submitNotesWithAnimation diffs against it; every
     * render path or full notify is followed by this call, keeping the old side of the diff equal
     * to what the adapter shows.
     */
    private void snapshotState() {
        lastPinnedHeaderShown = pinnedSpacing.isVisible();
        lastNormalHeaderShown = normalSpacing.isVisible();
        lastMessageInfo = messageInfo.copy();

        pinnedNotesBackup.clear();
        normalNotesBackup.clear();
        pinnedNotesBackup.addAll(Note.copy(pinnedNotes));
        normalNotesBackup.addAll(Note.copy(normalNotes));

        lastPinnedEmpty = pinnedSection.hasHeader();
        lastNormalEmpty = normalSection.hasHeader();

        lastPinnedLoadingState = pinnedSection.getState();
        lastNormalLoadingState = normalSection.getState();
    }

    private void updateActionModeTitle() {
        // Counts both sections together, e.g. 2 selected pinned plus 3 selected normal notes gives
        // the title "5".
        String title = Integer.toString(normalSection.getSelectionCount() + pinnedSection.getSelectionCount());
        getMainActivity().setActionModeTitle(title);
    }

    private void archiveSelected() {
        List<Note> selectedNotes = getSelectedNotes();

        sortNotesByOrder(selectedNotes);

        archiveNotes(selectedNotes);
    }

    private void togglePinSelected() {
        List<Note> selectedPinnedNotes = pinnedSection.getSelectedNotes();
        List<Note> selectedNormalNotes = normalSection.getSelectedNotes();

        // If any selected note is unpinned, every selected note gets pinned; only when all
        // selected notes are already pinned are they unpinned. Example: 1 pinned and 2 normal
        // selected gives pinned = true for all 3.
        boolean pinned = !selectedNormalNotes.isEmpty();
        List<Long> ids = new ArrayList<>();

        long currentTimestamp = System.currentTimeMillis();
        for (Note note : selectedPinnedNotes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setPinned(pinned);
            plainNote.setSyncedTimestamp(currentTimestamp);
            ids.add(plainNote.getId());
        }

        for (Note note : selectedNormalNotes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setPinned(pinned);
            plainNote.setSyncedTimestamp(currentTimestamp);
            ids.add(plainNote.getId());
        }

        // The lists are redrawn below with animation, so the full notify in onDestroyActionMode is
        // skipped for this action.
        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();

        // The notes already carry the new pinned flag, so this animated render moves them between
        // sections before the database write that follows.
        submitNotesWithAnimation(notesLiveData.getValue(), true, true);

        noteViewModel.setNotesFlag(ids, pinned, currentTimestamp);
    }

    /**
     * Refreshes data and view only for a calendar tab whose child frame already holds a
     * CalendarFragment; in any other state it does nothing.
     */
    private void refreshCalendarChild() {
        if (!isCalendarTab()) {
            return;
        }

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.child_fragment_frame_layout);
        if (!(fragment instanceof CalendarFragment)) {
            return;
        }

        CalendarFragment calendarFragment = (CalendarFragment) fragment;
        calendarFragment.refreshData();
        calendarFragment.refreshView();
    }

    private void showStickyIconDialog() {
        // find the sticky icon and scheme color currently used
        StickyIcon icon = StickyIcon.None;
        int color = 0;
        boolean sameColor = false;
        // The first sticky note in the selection supplies the icon and the scheme-adjusted color;
        // if none is sticky, the dialog opens with StickyIcon.None, color 0 and sameColor false.
        for (Note note : getSelectedNotes()) {
            PlainNote plain = note.getPlainNote();

            if (!plain.isSticky()) {
                continue;
            }

            icon = plain.getStickyIcon();
            color = ThemeHelper.getSchemeAdjustedColor(plain.getSchemeColor());
            sameColor = true;
            break;
        }

        StickyIconDialogFragment dialog = StickyIconDialogFragment.newInstance(icon, color, sameColor);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "STICKY_ICON_DIALOG_FRAGMENT");

        AppUtils.logActivityEvent(getActivity(), "StickyIconDialogFragment");
    }

    public boolean isCalendarTab() {
        return tabInfo != null && tabInfo.getType() == TabInfo.Type.Calendar;
    }

    /**
     * Calendar tabs hand the refresh to the child CalendarFragment; list tabs only re-check the
     * layout manager against the current layout setting.
     */
    public void refreshTabContent() {
        if (isCalendarTab()) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.child_fragment_frame_layout);
            if (fragment instanceof CalendarFragment) {
                ((CalendarFragment) fragment).refreshContent();
            }
        } else {
            updateLayoutManager();
        }
    }

    private void showColorPicker() {
        if (noteColors == null) {
            noteColors = PlainNote.getColors();
        }

        // colorIndex stays null until the first note, then holds its color; a second, different
        // color resets it to 0 with sameColor false and stops the loop. Example: colors 3, 3 give
        // index 3 and sameColor true; 3, 5 give 0 and false.
        Integer colorIndex = null;
        boolean sameColor = false;
        List<Note> notes = getSelectedNotes();
        for (Note note : notes) {
            if (colorIndex == null) {
                colorIndex = note.getPlainNote().getColor();
                sameColor = true;
                continue;
            }

            if (note.getPlainNote().getColor() != colorIndex) {
                colorIndex = 0;
                sameColor = false;
                break;
            }
        }

        // An empty selection leaves colorIndex null, so the dialog opens at index 0 with no shared
        // color.
        if (colorIndex == null) {
            colorIndex = 0;
            sameColor = false;
        }

        // The palette and its string resource ids go in together; the picked color comes back
        // through onColorSelected on this target fragment.
        ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newInstance(ColorPickerDialogFragment.Type.Note,
                0,
                noteColors,
                PlainNote.getColorStringResourceIds(),
                colorIndex,
                sameColor);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "COLOR_PICKER_DIALOG_FRAGMENT");
    }

    /**
     * Chooses at most one prompt: the sync prompt is checked before the backup prompt, and a tab
     * with no notes shows neither.
     */
    private void updateMessageInfo() {
        // With no notes on the tab, no prompt is shown at all.
        if (pinnedNotes.isEmpty() && normalNotes.isEmpty()) {
            messageInfo.setVisible(false);
            messageInfo.setType(MessageInfo.Type.None);
            messageInfo.setMessageRes(0);
            return;
        }

        long currentTimestamp = System.currentTimeMillis();
        // The sync prompt appears only when sync is required, auto sync is off, a next-shown time
        // has been set and reached, and fewer than 6 dismissals are counted; onDeleteRequested
        // raises both the time and the count.
        if (WeNoteOptions.isSyncRequired() && !WeNoteOptions.isAutoSyncToGoogleDrive()) {
            long nextShownTimestamp = WeNoteOptions.getSyncMessageSectionNextShownTimestamp();
            int maxShownCount = WeNoteOptions.getSyncMessageSectionMaxShownCount();
            if (nextShownTimestamp > 0
                    && nextShownTimestamp <= currentTimestamp
                    && maxShownCount < 6) {
                AppUtils.logEvent("DashboardFragment", "sync_message_impress", null);

                messageInfo.setVisible(true);
                messageInfo.setType(MessageInfo.Type.Sync);
                messageInfo.setMessageRes(R.string.tap_to_sync_to_avoid_data_loss);
                return;
            }
        }

        // The backup prompt has its own timestamp and count and is checked only when the sync
        // prompt was not chosen.
        if (WeNoteOptions.isSyncRequired() && !WeNoteOptions.isAutoBackup()) {
            long nextShownTimestamp = WeNoteOptions.getBackupMessageSectionNextShownTimestamp();
            int maxShownCount = WeNoteOptions.getBackupMessageSectionMaxShownCount();
            if (nextShownTimestamp > 0
                    && nextShownTimestamp <= currentTimestamp
                    && maxShownCount < 6) {
                AppUtils.logEvent("DashboardFragment", "backup_message_impress", null);

                messageInfo.setVisible(true);
                messageInfo.setType(MessageInfo.Type.Backup);
                messageInfo.setMessageRes(R.string.tap_to_backup_to_avoid_data_loss);
                return;
            }
        }

        // No prompt qualifies, so the message is hidden and cleared.
        messageInfo.setVisible(false);
        messageInfo.setType(MessageInfo.Type.None);
        messageInfo.setMessageRes(0);
    }

    /**
     * Copies messageInfo's visibility onto the message section; does nothing before onCreateView
     * has built it.
     */
    private void updateMessageSectionVisibility() {
        Section section = messageSection;
        if (section != null) {
            if (messageInfo.isVisible()) {
                section.setVisible(true);
            } else {
                section.setVisible(false);
            }
        }
    }

    /**
     * Both spacers follow the normal section alone: while it is LOADING or EMPTY, neither is
     * shown.
     */
    private void updateSpacingVisibility() {
        if (normalSection.getState() == Section.State.LOADED) {
            // sections that are already loaded
            pinnedSpacing.setVisible(true);
            normalSpacing.setVisible(true);
        } else {
            // show nothing
            pinnedSpacing.setVisible(false);
            normalSpacing.setVisible(false);
        }
    }

    /**
     * Pinned is always LOADED and shows its header only when it has notes. Normal is EMPTY only
     * when both lists are empty and shows its header only when both have notes. Example: 2 pinned
     * and 0 normal gives pinned LOADED with a header, normal LOADED without one.
     */
    private void updateSectionStates() {
        if (pinnedNotes.isEmpty()) {
            pinnedSection.setState(Section.State.LOADED);
            pinnedSection.setHasHeader(false);
        } else {
            pinnedSection.setState(Section.State.LOADED);
            pinnedSection.setHasHeader(true);
        }

        if (normalNotes.isEmpty()) {
            if (pinnedNotes.isEmpty()) {
                normalSection.setState(Section.State.EMPTY);
            } else {
                normalSection.setState(Section.State.LOADED);
            }

            normalSection.setHasHeader(false);
        } else {
            normalSection.setState(Section.State.LOADED);
            normalSection.setHasHeader(pinnedNotes.isEmpty() ? false : true);
        }
    }

    /**
     * Ends the action mode when nothing is selected any more and returns true, so callers stop
     * before touching the title or menu.
     */
    private boolean handleEmptySelection() {
        if (normalSection.getSelectionCount() + pinnedSection.getSelectionCount() <= 0) {
            getMainActivity().finishActionMode();
            return true;
        }

        return false;
    }

    /**
     * Returns a span count only for an exact GridLayoutManager and -1 for every other manager,
     * StaggeredGridLayoutManager included; the value goes into NotesDiffCallback.
     */
    private int getSpanCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }

        if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            return getCurrentSpanCount();
        }

        return -1;
    }

    /**
     * Uses exact class checks, since GridLayoutManager is a subclass of LinearLayoutManager; a
     * plain LinearLayoutManager falls through to requireTrue(false), so it is only called where a
     * grid manager is present.
     */
    private int getCurrentSpanCount() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }

        if (StaggeredGridLayoutManager.class.equals(layoutManager.getClass())) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) layoutManager;
            return manager.getSpanCount();
        }

        if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            return manager.getSpanCount();
        }

        AppUtils.requireTrue(false);
        return -1;
    }

    /**
     * Skips blank labels and returns the single non-blank label the selection shares, or null when
     * there is none or two differ. Example: "Work", "", "Work" gives "Work"; "Work", "Home" gives
     * null.
     */
    private String getCommonLabel() {
        String commonLabel = null;

        List<Note> notes = getSelectedNotes();
        for (Note note : notes) {
            String label = note.getPlainNote().getLabel();
            if (AppUtils.isBlank(label)) {
                continue;
            }

            if (commonLabel == null) {
                commonLabel = label;
            } else if (!commonLabel.equals(label)) {
                return null;
            }
        }

        return commonLabel;
    }

    private Class getLayoutManagerClass() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return layoutManager == null ? null : layoutManager.getClass();
    }

    /**
     * Renders with change animations turned off.
     */
    private void submitNotes(List<Note> tabNotes, boolean checkDuplicated) {
        submitNotesWithAnimation(tabNotes, checkDuplicated, false);
    }

    /**
     * Main render path: split the notes, update section state and layout, diff against the last
     * snapshot, dispatch the updates, then take a new snapshot.
     */
    private void submitNotesWithAnimation(List<Note> tabNotes, boolean checkDuplicated, boolean animated) {
        // Calendar tabs have no note list to render.
        if (tabInfo.getType() == TabInfo.Type.Calendar) {
            return;
        }

        if (checkDuplicated && tabInfo.getType() == TabInfo.Type.All) {
            // On the All tab, a non-empty result from sortNotes goes to updateNoteOrders, and the
            // method returns without rendering. Nothing is shown on this pass; display waits for a
            // later delivery to notesObserver.
            List<TabOrderEntry> allEntries = AppUtils.sortNotes(tabNotes, WeNoteOptions.INSTANCE.getNotesSortInfo());
            if (!allEntries.isEmpty()) {
                noteViewModel.updateNoteOrders(allEntries);
                return;
            }
        }

        // Splits tabNotes into the two shared lists in its own order; the sections read them
        // through getSectionNotes.
        pinnedNotes.clear();
        normalNotes.clear();
        for (Note note : tabNotes) {
            if (note.getPlainNote().isPinned()) {
                pinnedNotes.add(note);
                continue;
            }

            normalNotes.add(note);
        }

        // These updates run before the diff, so the new side of the diff carries the section
        // states, spacing, message and layout computed here.
        updateSectionStates();
        updateSpacingVisibility();
        updateMessageInfo();
        updateMessageSectionVisibility();
        updateLayoutManager();

        // The header flags and states read back from the sections are compared with the values
        // stored by the last snapshotState.
        boolean pinnedEmpty = pinnedSection.hasHeader();
        boolean normalEmpty = normalSection.hasHeader();
        Section.State pinnedLoadingState = pinnedSection.getState();
        Section.State normalLoadingState = normalSection.getState();

        // Compare against the last snapshot to dispatch minimal updates
        NotesDiffCallback diffCallback = new NotesDiffCallback(pinnedSpacing.isVisible(),
                lastPinnedHeaderShown,
                normalSpacing.isVisible(),
                lastNormalHeaderShown,
                pinnedNotes,
                pinnedNotesBackup,
                normalNotes,
                normalNotesBackup,
                messageInfo,
                lastMessageInfo,
                pinnedEmpty,
                lastPinnedEmpty,
                normalEmpty,
                lastNormalEmpty,
                pinnedLoadingState,
                lastPinnedLoadingState,
                normalLoadingState,
                lastNormalLoadingState,
                getSpanCount());

        // Change animations are on only when the caller asks, as the pin toggle does; every other
        // render turns them off.
        setAnimationsEnabled(animated);
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(notesAdapter);

        // Taking the snapshot after dispatch makes this render the baseline for the next diff;
        // scrollToNote then brings the current note into view.
        snapshotState();
        scrollToNote();
    }

    private MainActivity getMainActivity() {
        // Casts the host activity; Fragment.getActivity returns null when the fragment is not
        // attached.
        return (MainActivity) getActivity();
    }

    /**
     * Prefills the reminder dialog from the first selected note with a pending reminder, or with
     * an empty reminder (Type.None, Repeat.None, zero times and frequency) when no selected note
     * has one.
     */
    private Reminder buildReminder() {
        Note note = null;
        List<Note> notes = getSelectedNotes();
        for (Note selectedNote : notes) {
            if (ReminderUtils.isReminderPending(selectedNote)) {
                note = selectedNote;
                break;
            }
        }

        if (note == null) {
            return Reminder.newInstance(Reminder.Type.None,
                    Repeat.None,
                    0L,
                    0L,
                    0,
                    DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE);
        }

        PlainNote plainNote = note.getPlainNote();
        return Reminder.newInstance(plainNote.getReminderType(),
                plainNote.getReminderRepeat(),
                plainNote.getReminderTimestamp(),
                plainNote.getReminderEndTimestamp(),
                plainNote.getReminderRepeatFrequency(),
                plainNote.getReminderDayOfWeekBitwise());
    }

    /**
     * Returns a new list with pinned selections first, then normal ones, each in its section's
     * order, so callers may sort it freely.
     */
    private List<Note> getSelectedNotes() {
        List<Note> selectedNotes = new ArrayList<>();

        List<Note> selectedPinnedNotes = pinnedSection.getSelectedNotes();
        List<Note> selectedNormalNotes = normalSection.getSelectedNotes();

        for (Note note : selectedPinnedNotes) {
            selectedNotes.add(note);
        }

        for (Note note : selectedNormalNotes) {
            selectedNotes.add(note);
        }

        return selectedNotes;
    }

    /**
     * Only the tab that is currently selected scrolls, and only to the view model's current note.
     */
    private void scrollToNote() {
        if (!isActiveTab()) {
            return;
        }

        Note note = noteViewModel.getCurrentNote();
        if (note == null) {
            return;
        }

        NoteSection section;
        if (note.getPlainNote().isPinned()) {
            section = pinnedSection;
        } else {
            section = normalSection;
        }

        List<Note> sectionNotes = section.getNotes();

        int index = -1;
        for (int i = 0, len = sectionNotes.size(); i < len; i++) {
            // Matches by uuid, not by identity, because the section may hold another instance of
            // the same note.
            if (note.getPlainNote().getUuid().equals(sectionNotes.get(i).getPlainNote().getUuid())) {
                index = i;
                break;
            }
        }

        // The note is not in the section its pinned flag points to, so nothing scrolls.
        if (index == -1) {
            return;
        }

        int position = notesAdapter.getPositionInAdapter(section, index);
        // The scroll is posted so it runs after the current pass, once the updates dispatched just
        // before are in place.
        recyclerView.post(() -> {
            ThemeHelper.scrollToPositionIfNeeded(recyclerView, position);
        });
    }

    /**
     * Dismisses any visible snackbar, such as an undo offer, when the action mode starts.
     */
    private void showDefaultToolbar() {
        getMainActivity().dismissSnackbar();
    }

    /**
     * Resolves the theme attributes into raw color ints; for color attributes typedValue.data
     * holds the color. It needs an attached context, which is why onCreate calls it.
     */
    private void resolveThemeColors() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.pinColor, typedValue, true);
        this.pinColor = typedValue.data;

        theme.resolveAttribute(R.attr.actionModeStatusBarColor, typedValue, true);
        actionModeStatusBarColor = typedValue.data;

        theme.resolveAttribute(R.attr.theActionModeBackground, typedValue, true);
        actionModeBackgroundColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryDarkColor = typedValue.data;
    }

    /**
     * Compares with the selected tab index stored in WeNoteOptions, so only the tab the user last
     * selected counts as active.
     */
    private boolean isActiveTab() {
        return WeNoteOptions.getSelectedNoteTabIndex() == tabIndex;
    }

    /**
     * Waits for the tab list so the label dialog can offer every tab together with the selection's
     * common label.
     */
    private void showLabelDialog() {
        AppUtils.observeOnce(tabViewModel.getTabs(),
                this,
                (tabs) -> {
                    LabelDialogFragment dialog = LabelDialogFragment.newInstance(getCommonLabel(), (ArrayList) tabs);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getParentFragmentManager(), "LABEL_DIALOG_FRAGMENT");

                    AppUtils.logActivityEvent(getActivity(), "LabelDialogFragment");
                });
    }

    /**
     * The copies are made asynchronously through StatusViewModel; the action mode ends without a
     * local redraw here.
     */
    private void makeCopySelected() {
        List<Note> selectedNotes = getSelectedNotes();
        BackupUtils.restoreNotesAsync(copyViewModel, selectedNotes);
        getMainActivity().finishActionMode();
    }

    /**
     * Picks the layout manager for the stored layout, replacing it only when the class or column
     * count differs, so unrelated renders keep the existing manager and its scroll position.
     */
    private void updateLayoutManager() {
        if (recyclerView == null) {
            return;
        }

        // While the normal section is not LOADED (LOADING or EMPTY), a linear manager is used
        // whatever layout is chosen.
        if (normalSection.getState() != Section.State.LOADED) {
            // sections are loading, use a temp LinearLayoutManager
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
                } else if (compactList) {
                    // List and CompactList share one LinearLayoutManager, so going from compact to
                    // full rows only needs a full rebind of the current items.
                    notesAdapter.notifyDataSetChanged();
                }

                compactList = false;
                break;

            case Grid:
                // The || short-circuits: when the manager is not a GridLayoutManager,
                // getCurrentSpanCount is never called on a linear one. Example: 2 columns
                // configured with a 3-span grid present rebuilds the grid with 2.
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getCurrentSpanCount()) {

                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    // Grid and CompactGrid build the same GridLayoutManager and differ only in the
                    // span size lookup attached to it.
                    layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, layoutManager));
                    recyclerView.setLayoutManager(layoutManager);
                }
                break;

            case CompactGrid:
                if (!GridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getCurrentSpanCount()) {

                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), AppUtils.columnCount(getLayoutType()));
                    layoutManager.setSpanSizeLookup(new CompactGridSpanSizeLookup(this, layoutManager));
                    recyclerView.setLayoutManager(layoutManager);
                }
                break;

            case StaggeredGrid:
                if (!StaggeredGridLayoutManager.class.equals(getLayoutManagerClass())
                        || AppUtils.columnCount(getLayoutType()) != getCurrentSpanCount()) {

                    // A staggered grid gets no span size lookup; it is rebuilt on a class or
                    // column count change like the other grids.
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(AppUtils.columnCount(getLayoutType()), StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                }
                break;

            case CompactList:
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else if (!compactList) {
                    // Going from full to compact rows keeps the manager, so a full rebind redraws
                    // the rows.
                    notesAdapter.notifyDataSetChanged();
                }

                compactList = true;
                break;

            default:
                AppUtils.requireTrue(false);
        }
    }

    /**
     * Clears the reminder of each selected note, schedules it again in its cleared state, stamps
     * the sync time, redraws, and then persists through addLabelsToNotes with the ids and sort
     * entries.
     */
    @Override
    public void onReminderRemoved() {
        List<Long> ids = new ArrayList<>();
        List<Note> notes = getSelectedNotes();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            ReminderUtils.clearReminder(note);
            ReminderUtils.scheduleNoteReminder(note);

            PlainNote plainNote = note.getPlainNote();
            plainNote.setSyncedTimestamp(currentTimestamp);
            ids.add(plainNote.getId());
        }

        // collectSyncEntries also sorts the tab's cached list, so it runs before displayNotes
        // renders that list.
        List<TabOrderEntry> allEntries = collectSyncEntries();

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();

        displayNotes(notesLiveData.getValue());
        noteViewModel.addLabelsToNotes(ids, allEntries, currentTimestamp);
    }

    /**
     * A fragment not visible to the user skips the calendar refresh; setUserVisibleHint does it
     * when the tab becomes visible while resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!getUserVisibleHint()) {
            return;
        }

        refreshCalendarChild();
    }

    /**
     * Removes the sticky notification of each selected note, redraws, and writes sticky = false
     * with StickyIcon.None for all their ids.
     */
    @Override
    public void unstick() {
        List<Long> ids = new ArrayList<>();
        List<Note> notes = getSelectedNotes();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            long id = plainNote.getId();

            StickyNotifications.unstickNote(note);

            plainNote.setSyncedTimestamp(currentTimestamp);

            ids.add(id);
        }

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();
        displayNotes(notesLiveData.getValue());

        NoteRepository2.INSTANCE.setNotesStickyAsync(ids, false, StickyIcon.None, currentTimestamp);
    }

    /**
     * Full rebind for outside callers; does nothing before the adapter exists.
     */
    public void notifyAdapter() {
        RecyclerView.Adapter adapter = notesAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-renders the tab's notes once tabs, all notes and the tab's notes have values; does
     * nothing before applyTabs has subscribed notesLiveData.
     */
    public void refreshNotesList() {
        if (notesLiveData == null) {
            return;
        }

        ensureDataLoaded(v -> {
            submitNotes(notesLiveData.getValue(), true);
        });
    }

    /**
     * Sorts the tab's cached notes in place by their order field and renders them; with no
     * subscription it logs a fatal event instead.
     */
    public void sortAndShowNotes() {
        LiveData<List<Note>> liveData = notesLiveData;
        if (liveData == null) {
            AppUtils.logEvent("DashboardFragment", "sort", "fatal");
            return;
        }

        List<Note> notes = liveData.getValue();
        sortNotesByOrder(notes);

        displayNotes(notes);
    }

    @Override
    public boolean isLabelVisible() {
        // Note labels are shown only on the All tab; a custom tab already filters its notes by one
        // label through getNotesByLabel.
        return tabInfo.getType() == TabInfo.Type.All;
    }

    /**
     * On becoming visible the message, layout and tab data are refreshed and the adapter fully
     * rebound; the snapshot is retaken right after, so the next diff starts from what was just
     * drawn.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            return;
        }

        updateMessageInfo();
        updateMessageSectionVisibility();
        updateLayoutManager();
        reloadTabsIfAttached();

        if (notesAdapter != null) {
            notesAdapter.notifyDataSetChanged();
            snapshotState();
        }

        if (isResumed()) {
            refreshCalendarChild();
        }
    }

    /**
     * With no stored password the setup dialog opens first; otherwise a Share password prompt
     * opens. Both report back with REQUEST_CODE_SHARE_NOTE, which onPasswordResult turns into
     * shareNote.
     */
    private void handleSharePassword(Note note, Password password) {
        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
            dialog.setTargetFragment(this, REQUEST_CODE_SHARE_NOTE);
            dialog.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");

            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password,
                    InputPasswordDialogType.Share,
                    note,
                    this,
                    REQUEST_CODE_SHARE_NOTE,
                    getActivity());
        }
    }

    @Override
    public ReminderDisplayMode getReminderDisplayMode() {
        // List and CompactList show both a reminder's date and time; every grid layout shows one
        // of the two.
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        if (layout == Layout.List || layout == Layout.CompactList) {
            return ReminderDisplayMode.ACTIVE_DATE_AND_TIME;
        } else {
            return ReminderDisplayMode.ACTIVE_DATE_OR_TIME;
        }
    }

    /**
     * Only a staggered grid caches span assignments; any other manager ignores the call.
     */
    @Override
    public void invalidateSpanAssignments() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        }
    }

    /**
     * Wraps one note in a list so it takes the same trash path as a selection; a list of one needs
     * no sorting.
     */
    public void trashNote(Note note) {
        List<Note> notes = new ArrayList<>();
        notes.add(note);
        trashNotes(notes);
    }

    public void archiveNote(Note note) {
        List<Note> notes = new ArrayList<>();
        notes.add(note);
        archiveNotes(notes);
    }

    private void openNote(Note note) {
        getMainActivity().showNote(note);
    }

    /**
     * Text notes share their plain body, checklist notes are turned into ordered text; attachments
     * are passed to ShareHelper with this fragment.
     */
    private void shareNote(Note note) {
        PlainNote plainNote = note.getPlainNote();
        String title = plainNote.getTitle();
        String body = plainNote.getType() == PlainNote.Type.Text
                ? plainNote.getPlainBody()
                : AppUtils.checklistsToTextOrdered(plainNote.getChecklists());

        ShareHelper.share(this, getContext(), title, body, note.getAttachments());
        AppUtils.logEvent("DashboardFragment", "share", null);
    }

    /**
     * A locked note opens only after the password step in handleEditPassword; an unlocked note
     * opens at once.
     */
    private void openNoteOrPrompt(Note note) {
        if (note.getPlainNote().isLocked()) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, p -> handleEditPassword(note, p));
        } else {
            openNote(note);
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter() {
        return notesAdapter;
    }

    /**
     * Closing a prompt moves its next showing 2,592,000,000 ms past now and raises its dismiss
     * count by one; updateMessageInfo stops choosing it once the count reaches 6. Example: a count
     * of 5 becomes 6 and that prompt is never chosen again.
     */
    @Override
    public void onDeleteRequested(MessageInfo.Type type) {
        if (type == MessageInfo.Type.Sync) {
            AppUtils.logEvent("DashboardFragment", "sync_message_close", null);

            long nextShownTimestamp = System.currentTimeMillis() + 2592000000L;
            WeNoteOptions.setSyncMessageSectionNextShownTimestamp(nextShownTimestamp);

            int maxShownCount = WeNoteOptions.getSyncMessageSectionMaxShownCount();
            WeNoteOptions.setSyncMessageSectionMaxShownCount(maxShownCount + 1);

            // Re-rendering recomputes messageInfo, so the closed prompt leaves the list.
            refreshNotesList();
        } else if (type == MessageInfo.Type.Backup) {
            AppUtils.logEvent("DashboardFragment", "backup_message_close", null);

            long nextShownTimestamp = System.currentTimeMillis() + 2592000000L;
            WeNoteOptions.setBackupMessageSectionNextShownTimestamp(nextShownTimestamp);

            int maxShownCount = WeNoteOptions.getBackupMessageSectionMaxShownCount();
            WeNoteOptions.setBackupMessageSectionMaxShownCount(maxShownCount + 1);

            refreshNotesList();
        } else if (type != MessageInfo.Type.None) {
            // Type.None is accepted silently; any other type fails requireTrue.
            AppUtils.requireTrue(false);
        }
    }

    /**
     * A tap on the prompt starts a sync, or the storage permission check that leads to a backup.
     */
    @Override
    public void onLinkClicked(MessageInfo.Type messageType) {
        if (messageType == MessageInfo.Type.Sync) {
            AppUtils.logEvent("DashboardFragment", "sync_message_click", null);

            getMainActivity().syncNow();
        } else if (messageType == MessageInfo.Type.Backup) {
            AppUtils.logEvent("DashboardFragment", "backup_message_click", null);

            getMainActivity().checkStoragePermissionForBackup();
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * findColorIndex maps the picked color to a palette index, or -1 when it is not in the
     * palette. When ThemeHelper.isNoneSet(colorIndex) is false the custom color is stored as 0;
     * otherwise the picked color value is kept as the custom color.
     */
    @Override
    public void onColorSelected(int requestCode, int color) {
        int colorIndex = findColorIndex(color);
        int customColor = color;
        if (!ThemeHelper.isNoneSet(colorIndex)) {
            customColor = 0;
        }

        // The choice is written to WeNoteOptions before the selected notes are changed.
        WeNoteOptions.setSelectedColorIndex(colorIndex);
        WeNoteOptions.setSelectedCustomColor(customColor);

        List<Note> notes = getSelectedNotes();
        List<Long> ids = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();

        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setColorIndex(colorIndex);
            plainNote.setCustomColor(customColor);
            plainNote.setSyncedTimestamp(currentTimestamp);
            ids.add(plainNote.getId());

            // Each note's sticky notification is shown again after its color changes.
            StickyNotifications.showStickyNote(note);
        }

        List<TabOrderEntry> allEntries = collectSyncEntries();

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();

        displayNotes(notesLiveData.getValue());
        noteViewModel.updateNotesAppearance(ids, colorIndex, customColor, allEntries, currentTimestamp);
    }

    /**
     * Waits until the tab's data is loaded, because archiveNotes reads the cached LiveData lists;
     * trashNoteAsync below works the same way.
     */
    public void archiveNoteAsync(Note note) {
        ensureDataLoaded(o -> {
            archiveNote(note);
        });
    }

    public void trashNoteAsync(Note note) {
        ensureDataLoaded(o -> {
            trashNote(note);
        });
    }

    @Override
    public View.OnClickListener getFooterClickListener() {
        return newTextClickListener;
    }

    /**
     * Selection mode means the host activity has an action mode; with no activity attached it logs
     * a fatal event and reports false.
     */
    @Override
    public boolean isSelectionMode() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            return mainActivity.hasActionMode();
        }

        AppUtils.logEvent("DashboardFragment", "isActionMode", "fatal");
        return false;
    }

    @Override
    public LayoutType getLayoutType() {
        // Layout and column settings for this fragment are read under LayoutType.All.
        return LayoutType.All;
    }

    /**
     * The current note lives in the activity-scoped NoteViewModel, so every tab fragment sees the
     * same one.
     */
    @Override
    public Note getCurrentNote() {
        return noteViewModel.getCurrentNote();
    }

    /**
     * Returns the field itself, the same object updateMessageInfo rewrites.
     */
    @Override
    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    private void displayNotes(List<Note> notes) {
        submitNotes(notes, true);
    }

    /**
     * Resolves which tab to show; if the tab's index, name or type changed, it resets the
     * sections, adds or removes the calendar child, and resubscribes to that tab's notes.
     */
    private void applyTabs(List<TabInfo> tabs) {
        int lastTabIndex = tabIndex;

        // After a reorder the stored index may point at a different tab, so the tab is found again
        // by id and the new index written into the arguments. Example: tab id 7 moves from index 2
        // to 0, so tabIndex becomes 0.
        if (tabInfo != null) {
            int size = tabs.size();
            if (tabIndex >= size || tabInfo.getId() != tabs.get(tabIndex).getId()) {
                for (int i = 0; i < size; i++) {
                    if (tabInfo.getId() == tabs.get(i).getId()) {
                        tabIndex = i;
                        Bundle bundle = getArguments();
                        bundle.putInt("INTENT_EXTRA_TAB_INFO_INDEX", tabIndex);
                        break;
                    }
                }
            }
        }

        TabInfo lastTabInfo = tabInfo;

        tabInfo = tabs.get(tabIndex).copy();
        // Same index, name and type means the same content, so nothing is reloaded; a calendar tab
        // still keeps the list hidden.
        if (lastTabIndex == tabIndex
                && lastTabInfo != null
                && AppUtils.equalsNullSafe(tabInfo.getName(), lastTabInfo.getName())
                && AppUtils.equalsNullSafe(tabInfo.getType(), lastTabInfo.getType())) {

            if (tabInfo.getType() == TabInfo.Type.Calendar) {
                recyclerView.setVisibility(View.GONE);
            }

            return;
        }

        // Clearing the lists and setting normal to LOADING makes the tab render blank with a
        // linear manager until its notes arrive.
        pinnedNotes.clear();
        normalNotes.clear();

        if (pinnedSection != null) {
            pinnedSection.setHasHeader(false);
            pinnedSection.setState(Section.State.LOADED);
        }

        if (normalSection != null) {
            normalSection.setHasHeader(false);
            normalSection.setState(Section.State.LOADING);
        }

        updateLayoutManager();

        Fragment calendarFragment = getChildFragmentManager().findFragmentById(R.id.child_fragment_frame_layout);
        if (tabInfo.getType() == TabInfo.Type.Calendar) {
            // The calendar child is added only when the frame is empty; later calls find it there
            // and leave it.
            if (calendarFragment == null) {
                // initializing
                CalendarFragment calendar = CalendarFragment.newInstance();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.child_fragment_frame_layout, calendar);
                transaction.commit();
            }

            recyclerView.setVisibility(View.GONE);
        } else if (tabInfo.getType() == TabInfo.Type.All) {
            if (calendarFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(calendarFragment);
                transaction.commit();
            }

            recyclerView.setVisibility(View.VISIBLE);
            notesAdapter.notifyDataSetChanged();
        } else if (tabInfo.getType() == TabInfo.Type.Custom) {
            if (calendarFragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.remove(calendarFragment);
                transaction.commit();
            }

            recyclerView.setVisibility(View.VISIBLE);
            notesAdapter.notifyDataSetChanged();
        } else {
            // Any other tab type stops here, with no snapshot and no subscription.
            return;
        }

        // The snapshot is taken after the full notify, so the first diff of the new tab starts
        // from the blank state.
        snapshotState();

        // The previous tab's LiveData is detached first, so only one source feeds notesObserver; a
        // calendar tab ends with notesLiveData null.
        if (notesLiveData != null) {
            notesLiveData.removeObservers(this);
            notesLiveData = null;
        }

        // The All tab observes the shared all-notes LiveData, so edits to that list are what it
        // shows; a custom tab observes the notes for its label name.
        if (tabInfo.getType() == TabInfo.Type.All) {
            notesLiveData = noteViewModel.getAllNotes();
            notesLiveData.observe(this, notesObserver);
        } else if (tabInfo.getType() == TabInfo.Type.Custom) {
            notesLiveData = noteViewModel.getNotesByLabel(tabInfo.getName());
            notesLiveData.observe(this, notesObserver);
        }
    }

    /**
     * Sorts ascending by the long order field by comparing, not subtracting, so large values
     * cannot overflow; Collections.sort is stable, so equal orders keep their relative place.
     * Example: orders 5, 2, 9 become 2, 5, 9.
     */
    private void sortNotesByOrder(List<Note> notes) {
        Collections.sort(notes, (o1, o2) -> {
            long order1 = o1.getPlainNote().getOrder();
            long order2 = o2.getPlainNote().getOrder();
            return order1 < order2
                    ? -1
                    : order1 == order2
                    ? 0
                    : 1;
        });
    }

    @Override
    public NoteSectionListener getItemListener() {
        return sectionsCallback;
    }

    /**
     * The sections ask for their data here and get the live fields, not copies.
     */
    @Override
    public List<Note> getSectionNotes(NoteSection section) {
        NoteSection.Type type = section.getType();
        switch (type) {
            case Pinned:
                return pinnedNotes;
            case Normal:
                return normalNotes;
            default:
                AppUtils.requireTrue(false);
                return null;
        }
    }

    /**
     * Acts on the whole selection and does nothing when it is empty. Without a stored password the
     * setup dialog opens; otherwise the prompt is Lock when any selected note is unlocked and
     * Unlock when all are locked.
     */
    private void handleLockPassword(Password password) {
        ArrayList<Note> selectedNotes = (ArrayList) getSelectedNotes();
        if (selectedNotes.isEmpty()) {
            return;
        }

        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
            dialog.setTargetFragment(this, REQUEST_CODE_LOCK_NOTE);
            dialog.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");

            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            InputPasswordDialogType type = hasUnlockedNote(selectedNotes) ? InputPasswordDialogType.Lock : InputPasswordDialogType.Unlock;
            PasswordHelper.showPasswordDialog(password, type, null, this, REQUEST_CODE_LOCK_NOTE, getActivity());
        }
    }

    /**
     * Without a stored password the setup dialog opens for this note; otherwise an Edit prompt
     * opens. Both answer with REQUEST_CODE_EDIT_NOTE, which onPasswordResult turns into openNote.
     */
    private void handleEditPassword(Note note, Password password) {
        if (password == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance(note);
            dialog.setTargetFragment(this, REQUEST_CODE_EDIT_NOTE);
            dialog.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");

            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Edit, note, this, REQUEST_CODE_EDIT_NOTE, getActivity());
        }
    }

    // Show trash undo
    private void showTrashUndo(List<NoteItem> undoItems, String undoMessage) {
        // Undo appends the pre-trash copies to the all-notes list, and also to the tab's list when
        // the tab has its own LiveData; collectSyncEntries then sorts the tab's list by order
        // before it is rendered.
        View.OnClickListener listener = v -> {
            // Undo this operation
            List<Note> allNotes = noteViewModel.getAllNotes().getValue();
            List<Note> tabNotes = notesLiveData.getValue();
            long currentTimestamp = System.currentTimeMillis();
            for (NoteItem item : undoItems) {
                // Update note's syncedTimestamp field
                Note note = item.note;
                PlainNote plainNote = note.getPlainNote();
                plainNote.setSyncedTimestamp(currentTimestamp);

                // Restore notes
                allNotes.add(item.note);
                if (noteViewModel.getAllNotes() != notesLiveData) {
                    // Only restore the notes to the live data,
                    // when it's not a 'All' tab
                    tabNotes.add(item.note);
                }

                // Each restored note gets its reminder scheduled and its sticky notification
                // shown.
                ReminderUtils.scheduleNoteReminder(note);

                // Sticky notes
                StickyNotifications.showStickyNote(note);
            }

            List<TabOrderEntry> allEntries = collectSyncEntries();

            // Refresh the notes list
            displayNotes(notesLiveData.getValue());

            // The restored notes and the fresh sort entries are written in one call with the undo
            // time.
            noteViewModel.insertNotesWithLabels(undoItems, allEntries, currentTimestamp);
        };

        // Displays a SnackBar with a undo button to show trash undo
        getMainActivity().showSnackbar(undoMessage,
                R.string.undo,
                listener);
    }

    /**
     * Trashes in the cached lists first, redraws, then persists, and finally offers undo.
     * trashNotes must follow the order of the all-notes list: idx2 only moves backwards, so a note
     * sitting earlier than the previous match is never found.
     */
    private void trashNotes(List<Note> trashNotes) {
        long currentTimestamp = System.currentTimeMillis();
        boolean unpinned = false;
        List<Note> allNotes = noteViewModel.getAllNotes().getValue();

        List<NoteItem> undoItems = new ArrayList<>();

        // 1. put notes to trash
        int trashNoteCount = trashNotes.size();
        long now = System.currentTimeMillis();

        // both of the lists are walked backwards in the same order
        int idx2 = allNotes.size() - 1;
        Note singleUndoItem = null;
        // idx2 keeps its place between outer iterations, so the whole walk is one pass over
        // allNotes. Example: all = [A, B, C, D], trash = [B, D]: D matches at 3, idx2 moves to 2,
        // then B matches at 1.
        for (int idx1 = trashNoteCount - 1; idx1 >= 0; idx1--) {
            Note toTrash = trashNotes.get(idx1);

            for (; idx2 >= 0; idx2--) {
                Note databaseNote = allNotes.get(idx2);
                PlainNote databasePlainNote = databaseNote.getPlainNote();
                if (toTrash.getPlainNote().getId() != databasePlainNote.getId()) {
                    continue;
                }

                boolean pinned = toTrash.getPlainNote().isPinned();

                // When a single note is trashed and the selected instance differs from the cached
                // one, a fully trashed copy of the selected note is saved with saveNote instead of
                // the id-based time update below.
                if (trashNoteCount == 1 && !toTrash.equals(databaseNote)) {
                    singleUndoItem = toTrash.copy();
                    singleUndoItem.getPlainNote().setTrashed(true);
                    ReminderUtils.clearReminder(singleUndoItem);
                    StickyNotifications.unstickNote(singleUndoItem);

                    singleUndoItem.getPlainNote().setPinned(false);
                    singleUndoItem.getPlainNote().setTrashedTimestamp(currentTimestamp);
                    singleUndoItem.getPlainNote().setSyncedTimestamp(now);
                }

                // to undo
                undoItems.add(NoteItem.of(toTrash.copy()));

                // trash the notes
                PlainNote databaseTrashNote = databasePlainNote;
                // The undo copy was taken just above, before this change, so undo restores the
                // note as it was, pinned flag included; the cached note itself is now marked
                // trashed in place.
                databaseTrashNote.setTrashed(true);

                // clearReminder runs before scheduleNoteReminder, so scheduling sees the note with
                // its reminder cleared.
                ReminderUtils.clearReminder(databaseNote);
                ReminderUtils.scheduleNoteReminder(databaseNote);

                StickyNotifications.unstickNote(databaseNote);

                // Remove pin only for notes to trash
                databaseTrashNote.setPinned(false);
                databaseTrashNote.setTrashedTimestamp(currentTimestamp);
                databaseTrashNote.setSyncedTimestamp(now);

                // Removing at idx2 and stepping past it keeps both cursors aligned for the next
                // note to trash.
                allNotes.remove(idx2);
                --idx2;
                // Records whether any trashed note was pinned, which picks the
                // trashed-and-unpinned message.
                unpinned |= pinned;
                break;
            }
        }

        // 2. remove notes in the live data
        LiveData<List<Note>> allNotesLiveData = noteViewModel.getAllNotes();
        // A custom tab has its own LiveData list, so the same backward walk drops the notes from
        // it as well; on the All tab the first walk already edited the shown list.
        if (allNotesLiveData != notesLiveData) {
            List<Note> liveDataNotes = notesLiveData.getValue();

            idx2 = liveDataNotes.size() - 1;
            for (int idx1 = trashNoteCount - 1; idx1 >= 0; idx1--) {
                Note toTrash = trashNotes.get(idx1);

                for (; idx2 >= 0; idx2--) {
                    Note databaseNote = liveDataNotes.get(idx2);
                    PlainNote databasePlainNote = databaseNote.getPlainNote();
                    if (toTrash.getPlainNote().getId() != databasePlainNote.getId()) {
                        continue;
                    }

                    PlainNote update = databasePlainNote;

                    update.setTrashed(true);

                    ReminderUtils.clearReminder(databaseNote);
                    ReminderUtils.scheduleNoteReminder(databaseNote);

                    StickyNotifications.unstickNote(databaseNote);

                    update.setPinned(false);
                    update.setTrashedTimestamp(currentTimestamp);
                    update.setSyncedTimestamp(now);

                    liveDataNotes.remove(idx2);
                    --idx2;
                    break;
                }
            }
        }

        // Finish action mode on UI components
        if (isSelectionMode()) {
            // displayNotes redraws right below, so the full notify in onDestroyActionMode is
            // skipped.
            adapterNeedsNotify = false;
            getMainActivity().finishActionMode();
        }

        // Refresh notes display on UI components
        displayNotes(notesLiveData.getValue());

        // One differing note saves its trashed copy; any other case sends all ids with the trashed
        // time and the sync time.
        if (singleUndoItem != null) {
            noteViewModel.saveNote(singleUndoItem);
        } else {
            List<Long> ids = new ArrayList<>(trashNotes.size());
            for (Note note : trashNotes) {
                ids.add(note.getPlainNote().getId());
            }

            noteViewModel.updateNotesTimes(ids, currentTimestamp, now);
        }

        // Show toast or snack bar...
        String messageTemplate;
        // The plural quantity is 1 for one note and 2 for more, and the count fills the template.
        // Example: 3 notes use quantity 2 with argument 3.
        if (unpinned) {
            messageTemplate = getResources().getQuantityString(R.plurals.trashed_and_unpinned_template,
                    trashNoteCount > 1 ? 2 : 1,
                    new Object[]{trashNoteCount});
        } else {
            messageTemplate = getResources().getQuantityString(R.plurals.moved_to_trash_template,
                    trashNoteCount > 1 ? 2 : 1,
                    new Object[]{trashNoteCount});
        }

        showTrashUndo(undoItems, messageTemplate);
    }

    /**
     * Uses the same two-cursor backward walk and ordering rule as trashNotes; archiving sets
     * archived, clears the pin and stamps the time, and this method does not touch reminders or
     * sticky notifications.
     */
    private void archiveNotes(List<Note> archivNotes) {
        boolean unpinned = false;
        List<Note> allNotes = noteViewModel.getAllNotes().getValue();
        List<NoteData> undoItems = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();

        // 1. note to archive
        int archivNoteCount = archivNotes.size();
        int idx2 = allNotes.size() - 1;
        Note singleUndoItem = null;
        for (int idx1 = archivNoteCount - 1; idx1 >= 0; idx1--) {
            Note toArchive = archivNotes.get(idx1);

            for (; idx2 >= 0; idx2--) {
                Note databaseNote = allNotes.get(idx2);
                PlainNote databasePlainNote = databaseNote.getPlainNote();
                if (toArchive.getPlainNote().getId() != databasePlainNote.getId()) {
                    continue;
                }

                boolean pinned = toArchive.getPlainNote().isPinned();

                // For one note whose selected instance differs from the cached one, an archived,
                // unpinned copy is saved; any other case sends the ids to removeNotes with the
                // time.
                if (archivNoteCount == 1 && !toArchive.equals(databaseNote)) {
                    singleUndoItem = toArchive.copy();

                    singleUndoItem.getPlainNote().setArchived(true);
                    singleUndoItem.getPlainNote().setPinned(false);
                    singleUndoItem.getPlainNote().setSyncedTimestamp(currentTimestamp);
                }

                undoItems.add(NoteData.of(toArchive.copy()));

                // Archive the notes
                PlainNote databaseArchivePlainNote = databasePlainNote;
                databaseArchivePlainNote.setArchived(true);

                // Remove pin only for the archived notes
                databaseArchivePlainNote.setPinned(false);
                databaseArchivePlainNote.setSyncedTimestamp(currentTimestamp);

                allNotes.remove(idx2);
                --idx2;
                unpinned |= pinned;
                break;
            }
        }

        // 2. remove notes in the live data
        LiveData<List<Note>> allNotesLiveData = noteViewModel.getAllNotes();
        // A custom tab also drops the archived notes from its own list.
        if (allNotesLiveData != notesLiveData) {
            List<Note> liveDataNotes = notesLiveData.getValue();

            idx2 = liveDataNotes.size() - 1;
            for (int idx1 = archivNoteCount - 1; idx1 >= 0; idx1--) {
                Note toArchive = archivNotes.get(idx1);

                for (; idx2 >= 0; idx2--) {
                    Note databaseNote = liveDataNotes.get(idx2);
                    PlainNote databasePlainNote = databaseNote.getPlainNote();
                    if (toArchive.getPlainNote().getId() != databasePlainNote.getId()) {
                        continue;
                    }

                    PlainNote update = databasePlainNote;

                    update.setArchived(true);
                    update.setPinned(false);
                    update.setSyncedTimestamp(currentTimestamp);

                    liveDataNotes.remove(idx2);
                    --idx2;
                    break;
                }
            }
        }

        // Finish action mode on UI components
        if (isSelectionMode()) {
            adapterNeedsNotify = false;
            getMainActivity().finishActionMode();
        }

        // Refresh notes display on UI components
        displayNotes(notesLiveData.getValue());

        // Update note's archived field on database layer
        if (singleUndoItem != null) {
            noteViewModel.saveNote(singleUndoItem);
        } else {
            List<Long> ids = new ArrayList<>(archivNotes.size());
            for (Note note : archivNotes) {
                ids.add(note.getPlainNote().getId());
            }

            noteViewModel.removeNotes(ids, currentTimestamp);
        }

        // Show toast or snack bar...
        String messageTemplate;
        if (unpinned) {
            messageTemplate = getResources().getQuantityString(R.plurals.archived_and_unpinned_template,
                    archivNoteCount > 1 ? 2 : 1,
                    new Object[]{archivNoteCount});
        } else {
            messageTemplate = getResources().getQuantityString(R.plurals.archived_template,
                    archivNoteCount > 1 ? 2 : 1,
                    new Object[]{archivNoteCount});
        }

        showArchiveUndo(undoItems, messageTemplate);
    }

    /**
     * Only the share request is handled here: on API 19 and lower the read grants on a single
     * selected note's attachment URIs are revoked, and the action mode ends in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SHARE_NOTE) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (Build.VERSION.SDK_INT <= 19) {
                // Give back the read permission granted to the shared attachments
                Context context = getContext();
                List<Note> notes = getSelectedNotes();
                if (notes.size() == 1) {
                    for (Uri uri : ShareHelper.getAttachmentUris(getContext(), notes.get(0).getAttachments())) {
                        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            }

            getMainActivity().finishActionMode();
        }
    }

    /**
     * The tab index travels in the arguments, so a recreated fragment reads it again in onCreate.
     */
    public static DashboardFragment newInstance(int tabInfoIndex) {
        DashboardFragment dashboardFragment = new DashboardFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("INTENT_EXTRA_TAB_INFO_INDEX", tabInfoIndex);
        dashboardFragment.setArguments(arguments);
        return dashboardFragment;
    }

    /**
     * Registers this fragment with PasswordListenerRegistry when the prompt is cancelled.
     */
    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }

    /**
     * Linear search of the palette; -1 when the color is not one of its entries.
     */
    private int findColorIndex(int selectedScheme) {
        if (noteColors == null) {
            noteColors = PlainNote.getColors();
        }

        for (int i = 0, len = noteColors.length; i < len; i++) {
            if (noteColors[i] == selectedScheme) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Runs after a successful password step and branches on the request code given when the prompt
     * opened.
     */
    @Override
    public void onPasswordResult(int requestCode, Note selectedNote) {
        if (requestCode == REQUEST_CODE_LOCK_NOTE) {
            List<Long> ids = new ArrayList<>();
            List<Note> notes = getSelectedNotes();
            // Locks every selected note if any is unlocked, else unlocks all. Example: one locked
            // and one unlocked note both end locked.
            boolean lock = hasUnlockedNote(notes);

            List<NoteStatus> updateData = new ArrayList<>();
            long currentTimestamp = System.currentTimeMillis();
            for (Note note : notes) {
                PlainNote plainNote = note.getPlainNote();
                boolean oldLocked = plainNote.isLocked();
                String newBody = plainNote.getPlainBody();

                plainNote.setLocked(lock);
                plainNote.setSyncedTimestamp(currentTimestamp);
                long id = plainNote.getId();
                ids.add(id);

                // Only notes whose locked state actually changes get a new body and search string:
                // locking stores PasswordHelper.encrypt of the plain body, unlocking stores the
                // plain body.
                if (oldLocked != lock) {
                    if (lock) {
                        newBody = PasswordHelper.encrypt(newBody);
                    }

                    String newSearchedString = AppUtils.buildShareText(plainNote.getType(), lock, plainNote.getTitle(), newBody);
                    updateData.add(NoteStatus.create(id, newBody, newSearchedString));

                    plainNote.setBody(newBody);
                    plainNote.setSearchedString(newSearchedString);

                    StickyNotifications.showStickyNote(note);
                }
            }

            adapterNeedsNotify = false;
            getMainActivity().finishActionMode();
            displayNotes(notesLiveData.getValue());
            // Every id gets the new flag and time; updateData carries body changes only for the
            // notes that changed state.
            noteViewModel.setNotesFlags(ids, lock, updateData, currentTimestamp);
        } else if (requestCode == REQUEST_CODE_EDIT_NOTE) {
            openNote(selectedNote);
        } else if (requestCode == REQUEST_CODE_SHARE_NOTE) {
            shareNote(selectedNote);
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * Toggles the item change animation of the list's animator; onCreateView turns it off and
     * animated renders turn it on.
     */
    private void setAnimationsEnabled(boolean enabled) {
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(enabled);
    }

    private void toggleCheckedSelected() {
        List<Note> notes;

        List<Long> ids = new ArrayList<>();

        notes = getSelectedNotes();

        // checked becomes true if any selected note is unchecked; only a fully checked selection
        // is unchecked, and an empty one leaves it false.
        boolean checked = false;
        for (Note note : notes) {
            boolean currentlyChecked = note.getPlainNote().isChecked();
            if (!currentlyChecked) {
                checked = true;
                break;
            }
        }

        List<NoteStatus> updateData = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setChecked(checked);
            plainNote.setSyncedTimestamp(currentTimestamp);
            long id = plainNote.getId();
            ids.add(id);

            // For checklists the body is rebuilt by AppUtils.noteBody after the checked flag
            // changes, and body and search string are updated only when the text really differs.
            if (plainNote.getType() == PlainNote.Type.Checklist) {
                String oldBody = plainNote.getBody();
                String newBody = AppUtils.noteBody(note);
                if (!AppUtils.equalsNullSafe(oldBody, newBody)) {
                    String newSearchedString = AppUtils.buildShareText(plainNote.getType(),
                            plainNote.isLocked(),
                            plainNote.getTitle(),
                            newBody);
                    updateData.add(NoteStatus.create(id, newBody, newSearchedString));

                    plainNote.setBody(newBody);
                    plainNote.setSearchedString(newSearchedString);
                }
            }

            StickyNotifications.showStickyNote(note);
        }

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();
        displayNotes(notesLiveData.getValue());

        noteViewModel.updateNotesStatus(ids, checked, updateData, currentTimestamp);
    }

    /**
     * Sharing needs exactly one selected note; a locked note goes through the password step first.
     */
    private void shareSelected() {
        List<Note> notes = getSelectedNotes();
        if (notes.size() != 1) {
            return;
        }

        Note note = notes.get(0);
        if (note.getPlainNote().isLocked()) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, p -> handleSharePassword(note, p));
        } else {
            shareNote(note);
        }
    }

    // Displays archive undo
    private void showArchiveUndo(List<NoteData> undoItems, String undoMessage) {
        // As with the trash undo, the restored copies go back into the all-notes list and into a
        // custom tab's list, then get sorted and rendered; this undo does not touch reminders or
        // sticky notifications.
        View.OnClickListener listener = v -> {
            // Undo this operation
            List<Note> allNotes = noteViewModel.getAllNotes().getValue();
            List<Note> liveDataNotes = notesLiveData.getValue();
            long currentTimestamp = System.currentTimeMillis();
            for (NoteData noteData : undoItems) {
                // Update note's syncedTimestamp field
                noteData.note.getPlainNote().setSyncedTimestamp(currentTimestamp);

                // Restore notes
                allNotes.add(noteData.note);
                if (noteViewModel.getAllNotes() != notesLiveData) {
                    // Only restore the notes to the live data,
                    // when it's not a 'All' tab
                    liveDataNotes.add(noteData.note);
                }
            }

            List<TabOrderEntry> allEntries = collectSyncEntries();

            // Refresh the notes list
            displayNotes(notesLiveData.getValue());

            noteViewModel.saveNotesWithLabels(undoItems, allEntries, currentTimestamp);
        };

        // Displays a SnackBar with a undo button to show archive undo
        getMainActivity().showSnackbar(undoMessage, R.string.undo, listener);
    }

    /**
     * Moves every selected note to tabName. On a custom tab, notes whose label no longer equals
     * the tab name are removed from the tab's list before rendering.
     */
    @Override
    public void onLabelSelected(String tabName) {
        List<Note> notes = getSelectedNotes();

        List<Long> ids = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setLabel(tabName);
            plainNote.setSyncedTimestamp(currentTimestamp);
            ids.add(plainNote.getId());
        }

        // This is the tab's list, which on the All tab is the all-notes list; only custom tabs
        // filter it.
        List<Note> allNotes = notesLiveData.getValue();
        if (tabInfo.getType() == TabInfo.Type.Custom) {
            // Remove notes which no longer belong to this custom tab
            for (int i = allNotes.size() - 1; i >= 0; i--) {
                Note note = allNotes.get(i);
                if (!tabInfo.getName().equals(note.getPlainNote().getLabel())) {
                    allNotes.remove(i);
                }
            }
        }

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();
        displayNotes(allNotes);

        noteViewModel.moveNotesToLabel(ids, tabName, currentTimestamp);
    }

    /**
     * Applies the chosen reminder to each selected note and schedules it, then persists the
     * changed notes together with the sort entries.
     */
    @Override
    public void onReminderSet(Reminder reminder) {
        List<Note> notes = getSelectedNotes();

        List<Note> modified = new ArrayList<>();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            ReminderUtils.applyReminder(note, reminder);
            ReminderUtils.scheduleNoteReminder(note);

            note.getPlainNote().setSyncedTimestamp(currentTimestamp);
            modified.add(note);
        }

        List<TabOrderEntry> allEntries = collectSyncEntries();

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();
        displayNotes(notesLiveData.getValue());

        noteViewModel.updateNotesLabels(modified, allEntries);
    }

    /**
     * Reads the tab index and binds the view models to the activity, so every tab fragment shares
     * the same NoteViewModel and its all-notes LiveData.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        resolveThemeColors();

        tabIndex = getArguments().getInt("INTENT_EXTRA_TAB_INFO_INDEX");

        // Initialize view models
        noteViewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
        tabViewModel = ViewModelProviders.of(getActivity()).get(TabInfoViewModel.class);
        copyViewModel = ViewModelProviders.of(getActivity()).get(StatusViewModel.class);
    }

    /**
     * Runs consumer at once when tabs, all notes and this tab's notes all have values; otherwise
     * waits for tabs, then all notes, subscribes the tab if needed, and finally waits for the
     * tab's notes before running it.
     */
    private void ensureDataLoaded(AppUtils.Consumer consumer) {
        if (tabViewModel.getTabs().getValue() != null
                && noteViewModel.getAllNotes().getValue() != null
                && notesLiveData != null
                && notesLiveData.getValue() != null) {

            consumer.accept(null);
            return;
        }

        AppUtils.observeOnce(tabViewModel.getTabs(), DashboardFragment.this, tabs -> {
            AppUtils.observeOnce(noteViewModel.getAllNotes(), DashboardFragment.this, allNotes -> {
                if (notesLiveData == null) {
                    observeTabs();
                }

                // A calendar tab leaves notesLiveData null even after observeTabs, and the
                // consumer is then dropped.
                if (notesLiveData == null) {
                    return;
                }

                AppUtils.observeOnce(notesLiveData, DashboardFragment.this, n -> {
                    consumer.accept(null);
                });
            });
        });
    }

    @Override
    public void setCurrentNote(Note note) {
        noteViewModel.setCurrentNote(note);
    }

    /**
     * Premium icons need the StickIcon feature; without it the shop dialog opens and no note
     * changes.
     */
    @Override
    public void selectIcon(StickyIcon icon) {
        if (icon.stickyIconCategory.premium && !ShopUtils.isUnlocked(Feature.StickIcon)) {
            ShopUtils.showShopDialog(getParentFragmentManager(), Shop.StickIcon);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
            return;
        }

        List<Long> ids = new ArrayList<>();
        List<Note> notes = getSelectedNotes();
        long currentTimestamp = System.currentTimeMillis();
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            long id = plainNote.getId();

            plainNote.setSticky(true);
            plainNote.setStickyIcon(icon);
            plainNote.setSyncedTimestamp(currentTimestamp);

            ids.add(id);
        }

        adapterNeedsNotify = false;
        getMainActivity().finishActionMode();
        displayNotes(notesLiveData.getValue());

        NoteRepository2.INSTANCE.setNotesStickyAsync(ids, true, icon, currentTimestamp);
    }

    /**
     * These NoteListView hooks have fixed answers here: no active date, an empty footer hook, no
     * selection from this side, no header padding or text, no spacer height, and long click
     * enabled.
     */
    @Override
    public long getActiveDateTimestamp(NoteSection section) {
        return 0L;
    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder holder) {
    }

    @Override
    public boolean isItemSelected(NoteSection section, int row) {
        return false;
    }

    @Override
    public int getHeaderTopPadding(NoteSection section) {
        return 0;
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
    public boolean isLongClickSupported() {
        return true;
    }

    /**
     * Builds the adapter and sections on every view creation. The fragment outlives its view, so a
     * non-null recyclerView means the cached note lists still hold notes and their section states
     * can be rebuilt from them.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.dashboard_fragment, parent, false);
        boolean isFirstCreation = recyclerView == null;

        recyclerView = view.findViewById(R.id.recycler_view);

        // Setup adapter
        notesAdapter = new NoteListAdapter();

        // Sections are added in the order pinned spacing, message, pinned notes, normal notes,
        // normal spacing; adapter positions and getPositionInAdapter follow that order.
        pinnedSpacing = new SpacingSection(this, AppUtils.dpToPixels(8f), getLayoutType());
        normalSpacing = new SpacingSection(this, AppUtils.dpToPixels(16f), getLayoutType());
        messageSection = new MessageAdapter(this, getLayoutType());
        pinnedSection = new NoteSection(this, R.layout.note_empty_section, NoteSection.Type.Pinned);
        normalSection = new NoteSection(this, R.layout.note_empty_section, NoteSection.Type.Normal);

        // Register the sections to the adapter
        notesAdapter.addSection(pinnedSpacing);
        notesAdapter.addSection(messageSection);
        notesAdapter.addSection(pinnedSection);
        notesAdapter.addSection(normalSection);
        notesAdapter.addSection(normalSpacing);

        recyclerView.setAdapter(notesAdapter);

        recyclerView.addItemDecoration(new NoteItemDecoration());

        // First creation starts in the loading state, pinned LOADED without header and normal
        // LOADING, which also forces a linear layout manager.
        if (isFirstCreation) {
            pinnedSection.setHasHeader(false);
            normalSection.setHasHeader(false);
            pinnedSection.setState(Section.State.LOADED);
            normalSection.setState(Section.State.LOADING);
        } else {
            updateSectionStates();
        }

        updateSpacingVisibility();
        updateMessageInfo();
        updateMessageSectionVisibility();
        updateLayoutManager();

        // Change animations start off; only animated renders turn them on.
        setAnimationsEnabled(false);

        // Drag and Drop: TabTouchCallback
        noteSectionController = new TabTouchCallback(false, pinnedSection, normalSection);
        // The touch helper works on both note sections; onSelectionCleared and onDestroyActionMode
        // switch its swipe support off and on.
        itemTouchHelper = new ItemTouchHelper(noteSectionController);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Save current state for differences calculate
        snapshotState();

        // observeTabs leads to applyTabs, which subscribes this tab's notes and starts rendering.
        observeTabs();
        return view;
    }

    /**
     * A footer click adds a new text note through the host activity.
     */
    private class NewTextNoteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getMainActivity().addNote(PlainNote.Type.Text);
        }
    }

    /**
     * Keeps the menu flags and the menu items of the action mode; the update methods store a flag
     * even while the items are still null, and onPrepareActionMode fetches the items and applies
     * every stored flag.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        private boolean hasLabel;
        private boolean pinned;
        private boolean checked;
        private boolean locked;
        private int shareMode;

        private MenuItem labelItem;
        private MenuItem pinItem;
        private MenuItem checkItem;
        private MenuItem lockItem;
        private MenuItem shareItem;

        public ActionModeCallback(boolean hasLabel,
                                  boolean pinned,
                                  boolean checked,
                                  boolean locked) {
            this.hasLabel = hasLabel;
            this.pinned = pinned;
            this.checked = checked;
            this.locked = locked;
            // Share starts visible; updateShareItem shows it only for mode 1.
            this.shareMode = 1;
        }

        public void updateLabelItem(boolean hasLabel) {
            this.hasLabel = hasLabel;
            if (labelItem != null) {
                if (hasLabel) {
                    labelItem.setTitle(R.string.action_change_label);
                } else {
                    labelItem.setTitle(R.string.action_add_label);
                }
            }
        }

        public void updateCheckItem(boolean checked) {
            this.checked = checked;
            if (checkItem != null) {
                if (checked) {
                    checkItem.setTitle(R.string.action_uncheck);
                } else {
                    checkItem.setTitle(R.string.action_check);
                }
            }
        }

        public void updateLockItem(boolean locked) {
            this.locked = locked;
            if (lockItem != null) {
                if (locked) {
                    lockItem.setTitle(R.string.action_unlock);
                } else {
                    lockItem.setTitle(R.string.action_lock);
                }
            }
        }

        /**
         * Pinned, meaning no normal note is selected, tints the pin icon with the theme pin color
         * and titles it Unpin; otherwise the tint is white and the title Pin.
         */
        public void updatePinItem(boolean pinned) {
            this.pinned = pinned;
            if (pinItem != null) {
                Drawable drawable = pinItem.getIcon();
                if (pinned) {
                    drawable.setColorFilter(pinColor, PorterDuff.Mode.SRC_ATOP);
                    pinItem.setTitle(R.string.action_unpin);
                } else {
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    pinItem.setTitle(R.string.action_pin);
                }
            }
        }

        /**
         * Callers pass the selection size, so the share item stays visible only while exactly one
         * note is selected, matching the check in shareSelected.
         */
        public void updateShareItem(int shareMode) {
            this.shareMode = shareMode;
            if (shareItem != null) {
                if (this.shareMode == 1) {
                    shareItem.setVisible(true);
                } else {
                    shareItem.setVisible(false);
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode bVar, Menu menu) {
            labelItem = menu.findItem(R.id.action_label);
            pinItem = menu.findItem(R.id.action_pin);
            checkItem = menu.findItem(R.id.action_check);
            lockItem = menu.findItem(R.id.action_lock);
            shareItem = menu.findItem(R.id.action_share);

            updatePinItem(this.pinned);
            updateLabelItem(this.hasLabel);
            updateCheckItem(this.checked);
            updateLockItem(this.locked);
            updateShareItem(shareMode);
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);

            Activity activity = getActivity();
            if (activity != null) {
                // Recolors the status bar and tab layout and sets the activity's fragment flag;
                // onDestroyActionMode reverses all three.
                getMainActivity().setStatusBarColor(actionModeStatusBarColor);

                TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
                tabLayout.setBackgroundColor(actionModeBackgroundColor);

                ((MainActivity) activity).setFragmentFlag(true);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem actionItem) {
            // Each menu item runs its action and logs an event; an unknown item returns false to
            // report it as not handled.
            switch (actionItem.getItemId()) {
                case R.id.action_check:
                    toggleCheckedSelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_check");
                    return true;

                case R.id.action_label:
                    showLabelDialog();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_label");
                    return true;

                case R.id.action_pin:
                    togglePinSelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_pin");
                    return true;

                case R.id.action_reminder:
                    showReminderDialog();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_reminder");
                    return true;

                case R.id.action_color:
                    showColorPicker();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_color");
                    return true;

                case R.id.action_lock:
                    lock();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_lock");
                    return true;

                case R.id.action_delete:
                    trashSelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_delete");
                    return true;

                case R.id.action_archive:
                    archiveSelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_archive");
                    return true;

                case R.id.action_share:
                    shareSelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_share");
                    return true;

                case R.id.action_stick:
                    showStickyIconDialog();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_stick");
                    return true;

                case R.id.action_make_a_copy:
                    makeCopySelected();
                    AppUtils.logEvent("DashboardFragment", "action_mode", "action_make_a_copy");
                    return true;

                default:
                    break;
            }
            return false;
        }

        /**
         * Clears both selections and then decides on the full notify: an action that already
         * redrew set adapterNeedsNotify to false, which is used up here and reset to true.
         */
        @Override
        public void onDestroyActionMode(ActionMode bVar) {
            getMainActivity().finishActionMode();

            normalSection.clearSelection();
            pinnedSection.clearSelection();

            if (adapterNeedsNotify) {
                notesAdapter.notifyDataSetChanged();
            } else {
                adapterNeedsNotify = true;
            }

            // Swipe comes back once selection mode has ended.
            noteSectionController.setSwipeEnabled(true);

            Activity activity = getActivity();
            if (activity != null) {
                getMainActivity().setStatusBarColor(primaryDarkColor);

                TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
                tabLayout.setBackgroundColor(primaryColor);

                ((MainActivity) activity).setFragmentFlag(false);
            }
        }
    }

    /**
     * Every delivery of the tab's notes goes through displayNotes, so on the All tab a needed
     * reorder is sent to the view model before anything is rendered.
     */
    private class NotesObserver implements Observer<List<Note>> {
        @Override
        public void onChanged(List<Note> notes) {
            displayNotes(notes);
        }
    }

    /**
     * Handles clicks, long clicks, moves and selection clearing from the note sections, and keeps
     * the ActionModeCallback it started so later clicks can refresh its menu.
     */
    private class NoteItemCallback implements NoteSectionListener {
        private ActionModeCallback actionMode;

        /**
         * With no action mode, a long click starts one with menu flags taken from the current
         * selection; with one already active, an empty selection ends it.
         */
        @Override
        public void onItemLongClicked(NoteSection adapter, View holder, int position) {
            MainActivity activity = getMainActivity();
            if (!activity.hasActionMode()) {
                List<Note> selectedNormalNotes = normalSection.getSelectedNotes();

                // Create a action mode callback
                boolean hasLabel = hasLabel();
                // pinned here means no normal note is selected, so every selected note is pinned
                // and the menu offers Unpin.
                boolean pinned = selectedNormalNotes.isEmpty();
                boolean checked = allChecked();
                boolean locked = allLocked();
                actionMode = new ActionModeCallback(hasLabel, pinned, checked, locked);

                activity.startActionMode(actionMode);
                showDefaultToolbar();
            } else if (handleEmptySelection()) {
                return;
            }

            updateActionModeTitle();
        }

        /**
         * Outside selection mode a click opens the note at position in that section; inside it,
         * the title and every menu item are refreshed from the new selection.
         */
        @Override
        public void onItemClicked(NoteSection adapter, View holder, int position) {
            if (!getMainActivity().hasActionMode()) {
                Note note = adapter.getNotes().get(position);
                openNoteOrPrompt(note);
                return;
            }

            if (handleEmptySelection()) {
                return;
            }

            updateActionModeTitle();

            // Updates titles and icons of the menu items
            if (actionMode != null) {
                actionMode.updateLabelItem(hasLabel());

                // pin menu item
                boolean pinned = normalSection.getSelectedNotes().isEmpty();
                actionMode.updatePinItem(pinned);

                actionMode.updateCheckItem(allChecked());
                actionMode.updateLockItem(allLocked());

                actionMode.updateShareItem(getSelectedNotes().size());
            }
        }

        /**
         * Both adapter positions are taken inside the section of from. The two notes swap places
         * by identity in the all-notes list and, on a custom tab, in the tab's list too. Example:
         * moving section index 0 onto index 1 swaps those two note objects in each list.
         */
        @Override
        public void onItemMoved(int from, int to) {
            Object section = notesAdapter.getSectionForPosition(from);
            List<Note> sectionNotes = ((NoteSection) section).getNotes();

            int from1 = notesAdapter.getPositionInSection(from);
            int to1 = notesAdapter.getPositionInSection(to);
            Note fromNote = sectionNotes.get(from1);
            Note toNote = sectionNotes.get(to1);

            // To find the items in the note view model's live data,
            // because it may be another instance of it.
            List<Note> noteViewModelNotes = noteViewModel.getAllNotes().getValue();

            int size = noteViewModelNotes.size();
            int viewModelFrom = -1;
            int viewModelTo = -1;
            for (int i = 0; i < size; i++) {
                Object viewModelNote = noteViewModelNotes.get(i);
                if (fromNote == viewModelNote) {
                    viewModelFrom = i;
                } else if (toNote == viewModelNote) {
                    viewModelTo = i;
                }

                if (viewModelFrom >= 0 && viewModelTo >= 0) {
                    break;
                }
            }

            // The swap uses the indexes found by identity (==), not by equals.
            Note tempNote = noteViewModelNotes.get(viewModelFrom);
            noteViewModelNotes.set(viewModelFrom, noteViewModelNotes.get(viewModelTo));
            noteViewModelNotes.set(viewModelTo, tempNote);

            if (noteViewModel.getAllNotes() != notesLiveData) {
                List<Note> tabNotes = notesLiveData.getValue();

                size = tabNotes.size();
                int tabViewFrom = -1;
                int tabViewTo = -1;
                for (int i = 0; i < size; i++) {
                    Object tabNote = tabNotes.get(i);
                    if (fromNote == tabNote) {
                        tabViewFrom = i;
                    } else if (toNote == tabNote) {
                        tabViewTo = i;
                    }

                    if (tabViewFrom >= 0 && tabViewTo >= 0) {
                        break;
                    }
                }

                tempNote = tabNotes.get(tabViewFrom);
                tabNotes.set(tabViewFrom, tabNotes.get(tabViewTo));
                tabNotes.set(tabViewTo, tempNote);
            }

            // Refresh the list
            submitNotes(notesLiveData.getValue(), false);

            // Finish the action mode when it is started
            if (isSelectionMode()) {
                adapterNeedsNotify = false;
                getMainActivity().finishActionMode();
            }

            // After a manual move the sort setting becomes SortInfo.None; the swapped list was
            // rendered above with checkDuplicated false, which skips the All-tab sortNotes
            // reorder.
            WeNoteOptions.INSTANCE.setNotesSortInfo(SortInfo.None);
        }

        /**
         * Turns swipe off while an action mode is still open, then builds order entries for all
         * notes with AppUtils.reorderNotes and hands them to updateNoteOrders.
         */
        @Override
        public void onSelectionCleared() {
            MainActivity activity = getMainActivity();
            if (activity != null && activity.hasActionMode()) {
                noteSectionController.setSwipeEnabled(false);
            }

            List<Note> allNotes = noteViewModel.getAllNotes().getValue();
            List<TabOrderEntry> allEntries = AppUtils.reorderNotes(allNotes);
            noteViewModel.updateNoteOrders(allEntries);
        }

        /**
         * True only for a non-empty selection in which every note is checked; this sets the Check
         * or Uncheck title.
         */
        private boolean allChecked() {
            List<Note> notes = getSelectedNotes();
            for (Note note : notes) {
                if (!note.getPlainNote().isChecked()) {
                    return false;
                }
            }

            return !notes.isEmpty();
        }

        /**
         * True only for a non-empty selection in which every note is locked; this sets the Lock or
         * Unlock title.
         */
        private boolean allLocked() {
            List<Note> notes = getSelectedNotes();
            for (Note note : notes) {
                if (!note.getPlainNote().isLocked()) {
                    return false;
                }
            }

            return !notes.isEmpty();
        }

        /**
         * True if any selected note has a non-blank label, which chooses between the Change label
         * and Add label titles.
         */
        private boolean hasLabel() {
            List<Note> notes = getSelectedNotes();
            for (Note note : notes) {
                if (!AppUtils.isBlank(note.getPlainNote().getLabel())) {
                    return true;
                }
            }

            return false;
        }
    }
}
