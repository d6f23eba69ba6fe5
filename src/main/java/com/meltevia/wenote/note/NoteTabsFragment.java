/*
 * Shows the note tabs as a TabLayout linked to a ViewPager whose pages come from a
 * NotePagerAdapter built over tabList. Each emission of the tabs LiveData refills tabList and then
 * rebuilds the pager, icons, colours and switch-tab visibility, in that order. The selected tab
 * index is kept in WeNoteOptions and shared by selectTab, the page listener, the colour and icon
 * passes, and every current-fragment lookup. Notes open in NewGenericFragmentActivity with request
 * code 1, and onActivityResult routes the result code to save, trash, archive or delete. Trash and
 * archive go through the current DashboardFragment when one is shown; otherwise they run here and
 * offer an undo snackbar. onCreate must run before onCreateView, because the view models and theme
 * colours are loaded there.
 */
package com.meltevia.wenote.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.DialogResultHelper;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.GenericConfirmDialog;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.NoteDialogListener;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.tabsettings.ConfirmListener;
import com.meltevia.wenote.tabsettings.SwitchTabDialogFragment;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialogs shown with setTargetFragment(this) report back through the implemented listener
 * interfaces.
 */
public class NoteTabsFragment extends Fragment implements NoteLayoutHost, NoteAdapterHost, NoteDialogListener,
        ConfirmListener {

    /**
     * The same list object is handed to the pager adapter. Clearing and refilling it in place,
     * then calling notifyDataSetChanged, updates the pages without creating a new adapter.
     */
    private final List<TabInfo> tabList = new ArrayList<>();
    /**
     * A single instance, so setupPager can remove it before adding it and it is never registered
     * twice.
     */
    private final PageChangeListener pageListener = new PageChangeListener();
    /**
     * This and the next four colours are raw colour data resolved from the theme in
     * loadThemeColors.
     */
    private int primaryColor;
    private int normalTabColor;
    private int actionModeBackground;
    private int tabTextColor;
    private int tabIconColor;
    /**
     * Minimum tab width taken from the first tab view that reports a positive width. It stays 0
     * until one is found.
     */
    private int tabMinWidth;
    private TabInfoViewModel tabViewModel;
    private ViewPager viewPager;
    private NotePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private View tabLayoutBottomView;
    private NoteViewModel noteViewModel;

    public static NoteTabsFragment newInstance() {
        return new NoteTabsFragment();
    }

    /**
     * Waits until the tabs and the notes are loaded, then calls {@link #saveNote(Intent)}.
     */
    private void onSaveResult(final Intent intent) {
        // saveNote reads both LiveData values directly through getValue(), so it may only run once
        // both are non-null.
        if (tabViewModel.getTabs().getValue() != null && noteViewModel.getAllNotes().getValue() != null) {
            saveNote(intent);
            return;
        }

        // Otherwise it waits for one tabs emission and then one notes emission, nested so that
        // saveNote runs only after both have arrived.
        AppUtils.observeOnce(tabViewModel.getTabs(), this, tabInfoList -> AppUtils.observeOnce(noteViewModel.getAllNotes(), this, noteList -> saveNote(intent)));
    }

    private void ensureSelectedTab() {
        int index = WeNoteOptions.getSelectedNoteTabIndex();
        // A stale index is reset to 0, for example a stored 5 with only 3 tabs, or a negative
        // value.
        if (index < 0 || index >= tabList.size()) {
            WeNoteOptions.setSelectedNoteTabIndex(0);
        }
    }

    private @Nullable
    Fragment getCurrentFragment() {
        // Uses the stored index rather than viewPager.getCurrentItem(). selectTab and
        // onPageSelected keep the two in step.
        int index = WeNoteOptions.getSelectedNoteTabIndex();
        return getFragmentAt(index);
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Falls back to the pager's position when the stored index is out of range.
     */
    private TabInfo getSelectedTabInfo() {
        // The caller must ensure the tabs are loaded, since the value is used without a null
        // check.
        int index = WeNoteOptions.getSelectedNoteTabIndex();
        List<TabInfo> tabInfoList = tabViewModel.getTabs().getValue();
        int size = tabInfoList.size();
        // For example, a stored 1 with 3 tabs returns tab 1. A stored 4 with 3 tabs and the pager
        // at 2 falls through to tab 2.
        if (index < size) {
            return tabInfoList.get(index);
        }
        else {
            int vpIndex = viewPager.getCurrentItem();
            if (vpIndex < size) {
                return tabInfoList.get(vpIndex);
            }
            else {
                // When both indexes are out of range, the size is logged and null is returned.
                // Callers must handle the null.
                AppUtils.logEvent("getSelectedTabInfo", "fatal", Integer.toString(size));
                return null;
            }
        }
    }

    private void refreshActionBar() {
        MainActivity activity = (MainActivity) getActivity();
        // The only work done on refresh is dismissing the current snackbar.
        activity.dismissSnackbar();
    }

    private Fragment getFragmentAt(int index) {
        NotePagerAdapter adapter = pagerAdapter;
        return (adapter != null) ? adapter.getItem(index) : null;
    }

    public void showLayoutDialog() {
        // The dialog starts from the layout stored for the current layout type, which is Calendar
        // or All. The chosen layout returns through onLayoutChanged.
        LayoutPickerDialog dialog = LayoutPickerDialog.newInstance(WeNoteOptions.INSTANCE.getLayout(getCurrentLayoutType()));
        dialog.setTargetFragment(this, 0);
        FragmentManager manager = getParentFragmentManager();
        dialog.show(manager, "LAYOUT_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "LayoutDialogFragment");
    }

    /**
     * Only a DashboardFragment page is notified; any other page type is left alone.
     */
    public void refreshCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DashboardFragment) {
            ((DashboardFragment) fragment).notifyAdapter();
        }
    }

    /**
     * Unlike refreshCurrentFragment, this asks the dashboard to reload its notes list rather than
     * just notify its adapter.
     */
    public void updateCurrentFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DashboardFragment) {
            ((DashboardFragment) fragment).refreshNotesList();
        }
    }

    public void showSortDialog() {
        // The chosen order returns through onSortChanged.
        SortDialogFragment dialog = SortDialogFragment.newInstance(FragmentType.Notes);
        dialog.setTargetFragment(this, 0);
        FragmentManager manager = getParentFragmentManager();
        dialog.show(manager, "SORT_INFO_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "SortInfoDialogFragment");
    }

    @Override
    public void setCurrentTab(int index) {
        int tabCount = tabLayout.getTabCount();
        // Clamps into range: with 4 tabs, 9 becomes 3 and -2 becomes 0. Selecting the tab moves
        // the pager through the link made by setupWithViewPager.
        index = Math.min(tabCount - 1, Math.max(0, index));
        tabLayout.getTabAt(index).select();
    }

    public void showSwitchTabDialog() {
        // Waits for one tabs emission. The cast requires the LiveData value to be an ArrayList,
        // and the current position is passed so the dialog can mark it.
        AppUtils.observeOnce(tabViewModel.getTabs(), this, tabs -> {
            SwitchTabDialogFragment dialog = SwitchTabDialogFragment.newInstance(
                    (ArrayList<TabInfo>) tabs,
                    tabLayout.getSelectedTabPosition());
            dialog.setTargetFragment(this, 0);
            FragmentManager manager = getParentFragmentManager();
            dialog.show(manager, "SWITCH_TAB_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SwitchTabDialogFragment");
        });
    }

    private void loadThemeColors() {
        Context context = getContext();
        // One TypedValue is reused for every attribute, and its data field is read as the colour.
        // getContext() must be non-null, so this runs from onCreate.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.normalTabColor, typedValue, true);
        normalTabColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;

        theme.resolveAttribute(R.attr.tabTextColor, typedValue, true);
        tabTextColor = typedValue.data;

        theme.resolveAttribute(R.attr.tabIconColor, typedValue, true);
        tabIconColor = typedValue.data;

        theme.resolveAttribute(R.attr.theActionModeBackground, typedValue, true);
        actionModeBackground = typedValue.data;
    }

    private void selectTab(int index) {
        // Only the upper bound is clamped: with 5 pages, 7 becomes 4.
        index = Math.min(index, pagerAdapter.getCount() - 1);
        int finalIndex = index;
        // The index is stored before the pager moves, so that code reading WeNoteOptions during
        // the change sees the new tab.
        WeNoteOptions.setSelectedNoteTabIndex(index);
        // Passing false switches the page without a scroll animation.
        viewPager.setCurrentItem(index, false);

        // Select the tab once the pending view work has run.
        viewPager.post(() -> {
            TabLayout.Tab tab = tabLayout.getTabAt(finalIndex);
            if (tab != null) {
                tab.select();
            }
            else {
                AppUtils.logEvent("setSelectedNoteTab", "fatal", Integer.toString(finalIndex));
            }
        });
    }

    public void updateTabStrokes(boolean actionMode) {
        // In action mode the 1dp stroke takes the action-mode background; otherwise it uses the
        // primary colour.
        int color = (actionMode) ? actionModeBackground : primaryColor;
        // Assumes the TabLayout's first child is the LinearLayout strip of tab views, and that
        // each background is the LayerDrawable installed by updateTabColors.
        LinearLayout strip = (LinearLayout) tabLayout.getChildAt(0);
        int tabCount = tabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            LinearLayout tabView = (LinearLayout) strip.getChildAt(i);
            LayerDrawable background = (LayerDrawable) tabView.getBackground();
            GradientDrawable rect =
                    (GradientDrawable) background.findDrawableByLayerId(R.id.tab_space);
            rect.setStroke(AppUtils.dpToPixels(1), color);
        }
    }

    private void setupPager() {
        // The adapter is created once and reused for every tab change.
        if (pagerAdapter == null) {
            pagerAdapter = new NotePagerAdapter(getChildFragmentManager(), tabList);
        }
        // This branch runs on first setup, or when a recreated ViewPager has no adapter yet.
        // setupWithViewPager rebuilds the tabs from the adapter, which is why icons and colours
        // are applied again afterwards.
        if (viewPager.getAdapter() != pagerAdapter) {
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            // Remove the listener first so it is never added twice.
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.addOnPageChangeListener(pageListener);
        }
        else {
            // The pager is already attached, so only the changed tabList contents need to be
            // announced.
            pagerAdapter.notifyDataSetChanged();
        }
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        // Reselects the stored tab after every rebuild.
        selectTab(WeNoteOptions.getSelectedNoteTabIndex());
    }

    private void checkAutoSyncPrompts() {
        // At most one prompt is considered per call. The sync prompt is checked first, and its
        // return keeps the backup prompt from being checked in the same call. A shown-timestamp of
        // 0 or less means that prompt has not been shown yet.
        if (WeNoteOptions.isSyncRequired() && !WeNoteOptions.isAutoSyncToGoogleDrive()
                && WeNoteOptions.getConfirmSyncDialogFragmentShownTimestamp() <= 0L) {
            AppUtils.observeOnce(noteViewModel.getNoteCount(), this,
                    integer -> {
                        // There is no prompt when there are no notes.
                        if (integer == 0) {
                            return;
                        }
                        FragmentManager fm = getParentFragmentManager();
                        String tag = "GENERIC_CONFIRM_DIALOG_FRAGMENT";
                        // The tag check keeps a second confirm dialog from stacking on one already
                        // showing.
                        if (fm.findFragmentByTag(tag) == null) {
                            // The timestamp is written before showing, so this prompt is not
                            // offered again.
                            WeNoteOptions.setConfirmSyncDialogFragmentShownTimestamp(System.currentTimeMillis());
                            GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(
                                    R.string.sync_with_google_drive_title,
                                    R.string.sync_with_google_drive_message,
                                    R.string.sync_with_google_drive_button,
                                    android.R.string.cancel,
                                    25);
                            dialog.setTargetFragment(this, 0);
                            dialog.show(fm, tag);
                            AppUtils.logActivityEvent(getActivity(), "GenericConfirmDialogFragment-REQUEST_AUTO_SYNC");
                        }
                    });
            return;
        }
        if (WeNoteOptions.isSyncRequired() && !WeNoteOptions.isAutoBackup()
                && WeNoteOptions.getConfirmBackupDialogFragmentShownTimestamp() <= 0L) {
            AppUtils.observeOnce(noteViewModel.getNoteCount(), this,
                    integer -> {
                        if (integer == 0) {
                            return;
                        }
                        FragmentManager fm = getParentFragmentManager();
                        String tag = "GENERIC_CONFIRM_DIALOG_FRAGMENT";
                        if (fm.findFragmentByTag(tag) == null) {
                            WeNoteOptions.setConfirmBackupDialogFragmentShownTimestamp(System.currentTimeMillis());
                            GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(
                                    R.string.auto_backup_to_local_title,
                                    R.string.auto_backup_to_local_message,
                                    R.string.auto_backup_to_local_button,
                                    android.R.string.cancel,
                                    24);
                            dialog.setTargetFragment(this, 0);
                            dialog.show(fm, tag);
                            AppUtils.logActivityEvent(getActivity(), "GenericConfirmDialogFragment-REQUEST_STORAGE_PERMISSION_THEN_AUTO_BACKUP");
                        }
                    });
        }
    }

    private void updateTabScrollState() {
        MainActivity activity = getMainActivity();
        if (activity == null) return;

        View strip = tabLayout.getChildAt(0);
        if (strip != null) {
            // Tabs overflow when the strip is wider than the TabLayout, so the switch-tab control
            // is shown. For example, a 1200px strip inside a 1080px layout gives VISIBLE. The
            // widths are only valid after layout, which is why this runs from onGlobalLayout.
            if (strip.getWidth() > tabLayout.getWidth()) {
                activity.setSwitchTabVisibility(View.VISIBLE);
            }
            else {
                activity.setSwitchTabVisibility(View.GONE);
            }
        }
        else {
            // Without a strip, a tab count above 8 is used instead.
            if (tabLayout.getTabCount() > 8) {
                activity.setSwitchTabVisibility(View.VISIBLE);
            }
            else {
                activity.setSwitchTabVisibility(View.GONE);
            }
        }
    }

    private void updateTabColors() {
        int tabCount = tabLayout.getTabCount();
        // The method does nothing while the TabLayout's tab count differs from tabList, because
        // the indexes would not line up.
        if (tabCount != tabList.size()) {
            return;
        }
        int selected = WeNoteOptions.getSelectedNoteTabIndex();
        LinearLayout strip = (LinearLayout) tabLayout.getChildAt(0);
        for (int i = 0; i < tabCount; i++) {
            LinearLayout tabView = (LinearLayout) strip.getChildAt(i);
            // The background is set again on every pass, so each tab starts from the
            // tab_background layer list before it is tinted.
            tabView.setBackgroundResource(R.drawable.tab_background);
            LayerDrawable background = (LayerDrawable) tabView.getBackground();
            GradientDrawable rect =
                    (GradientDrawable) background.findDrawableByLayerId(R.id.tab_background);
            if (i == selected) {
                int color = tabList.get(i).getColor();
                // The selected tab is filled with its own colour, and the bottom view under the
                // tabs takes the same colour.
                rect.setColor(color);
                tabLayoutBottomView.setBackgroundColor(color);
            }
            else {
                rect.setColor(normalTabColor);
            }

            rect = (GradientDrawable) background.findDrawableByLayerId(R.id.tab_space);
            // Resets the stroke to the primary colour, which undoes any action-mode colour set by
            // updateTabStrokes.
            rect.setStroke(AppUtils.dpToPixels(1), primaryColor);

            // Assumes the title TextView is the second child of the tab view.
            TextView titleTextView = (TextView) tabView.getChildAt(1);
            if (i == selected) {
                // The selected title colour is chosen by ThemeHelper from the tab's colour. Other
                // titles use the theme tab text colour.
                titleTextView.setTextColor(
                        ThemeHelper.getPrimaryTextColor(tabList.get(i).getColor()));
            }
            else {
                titleTextView.setTextColor(tabTextColor);
            }
        }
    }

    private void updateTabIcons() {
        int tabCount = tabLayout.getTabCount();
        if (tabCount != tabList.size()) {
            return;
        }

        int selected = WeNoteOptions.getSelectedNoteTabIndex();
        LinearLayout strip = (LinearLayout) tabLayout.getChildAt(0);

        // tabMinWidth is read once, before this method changes any tab's minimum width.
        if (tabMinWidth <= 0) {
            for (int i = 0; i < tabCount; i++) {
                LinearLayout tabView = (LinearLayout) strip.getChildAt(i);
                int minWidth = ViewCompat.getMinimumWidth(tabView);
                if (minWidth > 0) {
                    tabMinWidth = minWidth;
                    break;
                }
            }
        }

        for (int i = 0; i < tabCount; i++) {
            LinearLayout tabView = (LinearLayout) strip.getChildAt(i);
            TabInfo tabInfo = tabList.get(i);
            int iconResourceId = tabInfo.getIconResourceId();
            // An icon id of 0 means the tab has no icon, so any icon is removed and the normal
            // minimum width is restored.
            if (iconResourceId == 0) {
                tabLayout.getTabAt(i).setIcon(null);
                tabView.setMinimumWidth(tabMinWidth);
            }
            else {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setIcon(iconResourceId);
                Drawable icon = tab.getIcon();
                if (i == selected) {
                    // Selected icons are tinted by ThemeHelper from the tab colour, and the rest
                    // use the theme icon colour.
                    DrawableCompat.setTint(icon, ThemeHelper.getPrimaryTextColor(tabList.get(i).getColor()));
                }
                else {
                    DrawableCompat.setTint(icon, tabIconColor);
                }

                if (tabInfo.getName() == null) {
                    // Icon-only tabs may be narrower.
                    tabView.setMinimumWidth(Math.min(AppUtils.dpToPixels(48), tabMinWidth));
                }
                else {
                    tabView.setMinimumWidth(tabMinWidth);
                }
            }
        }
    }

    private LayoutType getCurrentLayoutType() {
        // Only a DashboardFragment that reports a calendar tab gives Calendar. Every other case
        // gives All, and layouts are stored separately per type.
        LayoutType layoutType = LayoutType.All;
        Fragment f = getCurrentFragment();
        if (f instanceof DashboardFragment) {
            if (((DashboardFragment) f).isCalendarTab()) {
                layoutType = LayoutType.Calendar;
            }
        }

        return layoutType;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "NoteFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.note_fragment, container, false);
        viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        tabLayoutBottomView = rootView.findViewById(R.id.tab_layout_bottom_view);

        // The observer's owner is the fragment, not the view, so an observer from an earlier view
        // would still be attached. Removing it first keeps it from being added twice.
        tabViewModel.getTabs().removeObservers(this);
        tabViewModel.getTabs().observe(this, tabs -> {
            // Nothing is rebuilt when syncTabs returns false.
            if (AppUtils.syncTabs(tabViewModel, tabs, true)) {
                tabList.clear();
                tabList.addAll(tabs);
                // ensureSelectedTab must run before setupPager, because selectTab reads the stored
                // index. setupPager must run before icons and colours, because it rebuilds the
                // tabs.
                ensureSelectedTab();
                setupPager();
                updateTabIcons();
                updateTabColors();
                AppUtils.onGlobalLayout(tabLayout, this::updateTabScrollState);
            }
        });

        // Runs on every view creation. The stored shown-timestamps keep each prompt from
        // repeating.
        checkAutoSyncPrompts();

        MainActivity activity = getMainActivity();
        activity.updateToolbarForType(FragmentType.Notes);

        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadThemeColors();

        // Both view models are scoped to the activity, so they are shared with other fragments of
        // the same activity.
        noteViewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
        tabViewModel = ViewModelProviders.of(getActivity()).get(TabInfoViewModel.class);
    }

    private void trashNote(Note note) {
        // The pinned state is read before unpinning, because it decides which message is shown.
        boolean wasPinned = note.getPlainNote().isPinned();
        List<NoteItem> noteList = new ArrayList<>();
        // The pre-trash copy is what the undo action inserts again.
        noteList.add(NoteItem.create(note.copy()));

        note.getPlainNote().setTrashed(true);
        // The reminder is cleared and then scheduled again for the now-trashed note.
        ReminderUtils.clearReminder(note);
        ReminderUtils.scheduleNoteReminder(note);
        StickyNotifications.unstickNote(note);
        note.getPlainNote().setPinned(false);
        note.getPlainNote().setTrashedTimestamp(System.currentTimeMillis());
        note.getPlainNote().setSyncedTimestamp(System.currentTimeMillis());

        noteViewModel.saveNote(note);

        // Exactly one note is trashed here, and the count is used to pick the plural form.
        int noteCount = 1;
        String message = (wasPinned) ?
                getResources().getQuantityString(R.plurals.trashed_and_unpinned_template, noteCount,
                        noteCount) :
                getResources().getQuantityString(R.plurals.moved_to_trash_template, noteCount,
                        noteCount);
        showTrashUndo(noteList, message);
    }

    /**
     * Trashes the returned note, through the current tab when it is a dashboard.
     */
    private void onTrashResult(final Intent intent) {
        // Result codes 2 and 3 both go through the dashboard's async path when the current page is
        // a DashboardFragment.
        Note note = intent.getParcelableExtra("INTENT_EXTRA_NOTE");
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DashboardFragment) {
            ((DashboardFragment) fragment).trashNoteAsync(note);
        }
        else {
            trashNote(note);
        }
    }

    public void openNoteEditor(Note note) {
        // Request code 1 is the only code that onActivityResult handles here. refreshActionBar
        // dismisses any open snackbar.
        AppUtils.requireTrue(note != null);
        Intent intent = new Intent(getContext(), NewGenericFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Notes);
        startActivityForResult(intent, 1);
        refreshActionBar();
    }

    private void saveNote(Intent intent) {
        Note note = intent.getParcelableExtra("INTENT_EXTRA_NOTE");
        long timestamp = System.currentTimeMillis();
        // The synced timestamp is set before the note is sorted and saved.
        note.getPlainNote().setSyncedTimestamp(timestamp);

        String tabTitle = note.getPlainNote().getLabel();
        // Switches to the tab whose name matches the note's label, so the saved note is visible.
        selectTabByLabel(tabTitle);

        // The full notes list with this note put in place is what the new positions are computed
        // from.
        List<Note> noteList = copyNotesWith(note);

        SortInfo sortInfo = WeNoteOptions.INSTANCE.getNotesSortInfo();
        // Otherwise the save waits until the sort-timestamp computation on the IO executor has
        // posted its value.
        if (ReminderUtils.isIncludedInReminderSort(note, sortInfo)) {
            updateNoteList(noteList, sortInfo, note, noteViewModel);
        }
        else {
            LiveData<Long> reminderPositionLiveData =
                    computeNoteSortPosition(note, System.currentTimeMillis(), sortInfo);
            AppUtils.observeOnce(reminderPositionLiveData, this,
                    reminderPosition ->
                            updateNoteList(noteList, sortInfo, note, noteViewModel));
        }
    }

    private static void updateNoteList(List<Note> noteList, SortInfo sortInfo,
                                       Note current, NoteViewModel noteViewModel) {
        // Positions are computed from the whole list. The note is set as current before it is
        // saved together with those positions.
        List<TabOrderEntry> positionList = AppUtils.sortNotes(noteList, sortInfo);
        noteViewModel.setCurrentNote(current);
        noteViewModel.saveNoteWithLabels(current, positionList);
    }

    public void createNote(PlainNote.Type type) {
        // launchNewNote reads the selected tab from the tabs value, so it waits for one tabs
        // emission when the value is not loaded yet.
        if (tabViewModel.getTabs().getValue() != null) {
            launchNewNote(type);
            return;
        }

        AppUtils.observeOnce(tabViewModel.getTabs(), this, tabs -> launchNewNote(type));
    }

    private void archiveNote(Note note) {
        boolean wasPinned = note.getPlainNote().isPinned();
        List<NoteData> noteList = new ArrayList<>();
        // The undo action saves this pre-archive copy back.
        noteList.add(NoteData.create(note.copy()));

        note.getPlainNote().setArchived(true);
        note.getPlainNote().setPinned(false);
        note.getPlainNote().setSyncedTimestamp(System.currentTimeMillis());
        noteViewModel.saveNote(note);

        int noteCount = 1;
        String message = (wasPinned) ?
                getResources().getQuantityString(R.plurals.archived_and_unpinned_template, noteCount, noteCount) :
                getResources().getQuantityString(R.plurals.archived_and_unpinned_template, noteCount, noteCount);
        showArchiveUndo(noteList, message);
    }

    private void onDeleteResult(final Intent intent) {
        Note note = intent.getParcelableExtra("INTENT_EXTRA_NOTE");
        // The alarm and sticky notification are cancelled by id before the note row is deleted.
        long noteId = note.getPlainNote().getId();
        ReminderUtils.cancelAlarm(noteId);
        StickyNotifications.cancelNotification(noteId);
        noteViewModel.deleteNote(note);
    }

    private void onArchiveResult(Intent intent) {
        Note note = intent.getParcelableExtra("INTENT_EXTRA_NOTE");
        Fragment fragment = getCurrentFragment();
        // When the current page is a dashboard, it archives the note; otherwise archiveNote runs
        // here.
        if (fragment instanceof DashboardFragment) {
            ((DashboardFragment) fragment).archiveNoteAsync(note);
        }
        else {
            archiveNote(note);
        }
    }

    private static LiveData<Long> computeNoteSortPosition(Note note, long timestamp,
                                                          SortInfo sortInfo) {
        // The returned LiveData has no value until the background task posts one. postValue
        // delivers that value on the main thread.
        final MutableLiveData<Long> liveData = new MutableLiveData<>();
        AppUtils.getIoExecutor().submit(() -> {
            Long position = ReminderUtils.getSortTimestamp(note, timestamp, sortInfo);
            liveData.postValue(position);
        });

        return liveData;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1, used by both editor launches, is handled here; any other code goes
        // to super.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // RESULT_OK saves, 2 trashes, 3 archives and 7 deletes. Any other code, such as
        // RESULT_CANCELED, does nothing.
        if (resultCode == Activity.RESULT_OK) {
            onSaveResult(intent);
        }
        else if (resultCode == 2) {
            onTrashResult(intent);
        }
        else if (resultCode == 3) {
            onArchiveResult(intent);
        }
        else if (resultCode == 7) {
            onDeleteResult(intent);
        }
    }

    private List<Note> copyNotesWith(Note note) {
        // Copies the loaded list so the LiveData's own value is not changed. The notes must
        // already be loaded, which onSaveResult ensures.
        List<Note> dataList = new ArrayList<>(noteViewModel.getAllNotes().getValue());
        NoteListHelper.replaceNote(dataList, note);
        return dataList;
    }

    private void selectTabByLabel(String label) {
        TabInfo tabInfo = getSelectedTabInfo();
        // When the selected tab is of type All, the current tab is kept.
        if (tabInfo != null && tabInfo.getType() == TabInfo.Type.All) {
            return;
        }

        List<TabInfo> tabList = tabViewModel.getTabs().getValue();
        // A blank label selects the first All tab. Otherwise the first tab whose name equals the
        // label is selected. With no match, the tab does not change.
        boolean allTabs = AppUtils.isBlank(label);

        int index = 0;
        for (int tabCount = tabList.size(); index < tabCount; index++) {
            TabInfo ti = tabList.get(index);
            if (allTabs) {
                if (ti.getType() == TabInfo.Type.All) {
                    selectTab(index);
                    break;
                }
            }
            else if (AppUtils.equalsNullSafe(label, ti.getName())) {
                selectTab(index);
                break;
            }
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        DialogResultHelper.notifyDismissed(this, dialogId);
    }

    @Override
    public void onConfirmed(int eventId) {
        // Event ids 25 and 24 are the ones passed to the sync and backup prompts in
        // checkAutoSyncPrompts.
        if (eventId == 25) {
            MainActivity mainActivity = getMainActivity();
            mainActivity.syncNow();
        }
        else if (eventId == 24) {
            MainActivity mainActivity = getMainActivity();
            mainActivity.checkStoragePermissionForBackup();
        }
    }

    private void launchNewNote(PlainNote.Type type) {
        TabInfo tabInfo = getSelectedTabInfo();

        Intent intent = new Intent(getContext(), NewGenericFragmentActivity.class);
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(type);
        // A null selected tab leaves the label unset.
        if (tabInfo != null) {
            plainNote.setLabel(tabInfo.getName());
        }
        // Colour defaults come from the stored selection. Because request code 1 is used, the
        // editor result returns through onActivityResult.
        plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
        plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
        plainNote.setCreatedTimestamp(System.currentTimeMillis());
        ReminderUtils.clearReminder(note);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Notes);
        startActivityForResult(intent, 1);
        refreshActionBar();
    }

    @Override
    public void onLayoutChanged(Layout layout) {
        // The layout is stored for the current layout type, then a dashboard page redraws its
        // content.
        WeNoteOptions.INSTANCE.setLayout(getCurrentLayoutType(), layout);
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof DashboardFragment) {
            ((DashboardFragment) fragment).refreshTabContent();
        }
    }

    @Override
    public void onSortChanged(SortInfo sortInfo) {
        // The order is stored first and read back once the notes arrive. The dashboard resorts
        // before the new orders are persisted.
        WeNoteOptions.INSTANCE.setNotesSortInfo(sortInfo);
        AppUtils.observeOnce(noteViewModel.getAllNotes(), this, noteList -> {
            List<TabOrderEntry> positionList = AppUtils.sortNotes(noteList, WeNoteOptions.INSTANCE.getNotesSortInfo());
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof DashboardFragment) {
                ((DashboardFragment) fragment).sortAndShowNotes();
            }

            noteViewModel.updateNoteOrders(positionList);
        });
    }

    private void showArchiveUndo(List<NoteData> archivedNotes, String message) {
        // Undo saves the pre-archive copies again with an empty second list and the time of the
        // undo.
        View.OnClickListener undoClickListener = view -> {
            long timestamp = System.currentTimeMillis();
            noteViewModel.saveNotesWithLabels(archivedNotes, Collections.emptyList(), timestamp);
        };
        MainActivity activity = getMainActivity();
        activity.showSnackbar(message, R.string.undo, undoClickListener);
    }

    private void showTrashUndo(List<NoteItem> noteList, String message) {
        View.OnClickListener undoClickListener = view -> {
            long timestamp = System.currentTimeMillis();
            // Each copy's reminder and sticky notification are restored before the copies are
            // inserted again.
            for (NoteItem trashedNote : noteList) {
                Note note = trashedNote.note;
                ReminderUtils.scheduleNoteReminder(note);
                StickyNotifications.showStickyNote(note);
            }
            noteViewModel.insertNotesWithLabels(noteList, Collections.emptyList(), timestamp);
        };
        MainActivity activity = getMainActivity();
        activity.showSnackbar(message, R.string.undo, undoClickListener);
    }

    /**
     * onPageSelected is its only non-empty callback.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float f, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Keeps the shared stored index in step with the pager before the tabs are recoloured.
            WeNoteOptions.setSelectedNoteTabIndex(i);
            updateTabIcons();
            updateTabColors();
            MainActivity activity = (MainActivity) getActivity();
            // A page change ends any action mode and dismisses the snackbar.
            activity.finishActionMode();
            refreshActionBar();

            TabInfo.Type type = tabList.get(i).getType();
            // Log the screen shown by the selected tab.
            if (type == TabInfo.Type.All || type == TabInfo.Type.Custom) {
                AppUtils.logActivityEvent(getActivity(), "DashboardFragment");
            }
            else if (type == TabInfo.Type.Calendar) {
                AppUtils.logActivityEvent(getActivity(), "CalendarFragment");
            }
            else if (type == TabInfo.Type.Settings) {
                AppUtils.logActivityEvent(getActivity(), "TabInfoSettingsFragment");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
}
