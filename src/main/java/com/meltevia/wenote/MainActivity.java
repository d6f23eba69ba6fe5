/*
 * Hosts the main screen: a drawer-driven activity that swaps the R.id.content container between
 * NoteTabsFragment, ArchiveFragment and TrashFragment, and restyles the toolbar, status bar and
 * options menu to match. A drawer tap replaces the fragment and calls updateToolbarForType, which
 * then calls updateMenuVisibility. The menu items cached in onCreateOptionsMenu and the theme
 * colors read in onCreate are the shared state those methods rely on. Menu actions go to the
 * current fragment, while sync, settings, lock, shop and backup flows go to helper classes. Their
 * results come back through onActivityResult and onRequestPermissionsResult, keyed by the request
 * codes declared here, and sync progress, messages and sign-in prompts arrive by observing
 * SyncViewModel LiveData.
 */
package com.meltevia.wenote;

import androidx.appcompat.view.ActionMode;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.meltevia.wenote.archive.ArchiveFragment;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.billing.BillingViewModel;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.c.FeedbackFragment;
import com.meltevia.wenote.launch.AppLaunchTracker;
import com.meltevia.wenote.lock.LockFragmentActivity;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NoteTabsFragment;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.search.SearchFragmentActivity;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.sync.DriveSync;
import com.meltevia.wenote.sync.SyncViewModel;
import com.meltevia.wenote.trash.TrashFragment;
import com.meltevia.wenote.ui.ThemeHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Serves as the NavigationView listener for drawer taps and as the NoteDialogListener for the
 * storage rationale dialog, whose callbacks are matched by DIALOG_ID_WRITE_PERMISSION.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, NoteDialogListener
{
    /**
     * Request codes passed to startActivityForResult; onActivityResult and
     * onRequestPermissionsResult switch on these values, so each must stay distinct from the
     * others.
     */
    private static final int REQUEST_CODE_SIGN_IN = 3;
    private static final int REQUEST_CODE_SETTINGS = 13;
    private static final int REQUEST_CODE_AUTO_SYNC_SIGN_IN = 20;
    private static final int REQUEST_CODE_LOCK = 17;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 15;
    /**
     * Compared against the result code returned from the settings screen; a match makes
     * onActivityResult recreate this activity after refreshing the current fragment.
     */
    private static final int RESULT_CODE_RECREATE = 5;
    /**
     * Identifies the storage rationale dialog; onConfirmed and onDialogDismissed react only to
     * this id.
     */
    private static final int DIALOG_ID_WRITE_PERMISSION = 24;
    /**
     * Bundle key under which isLockAfterSettings is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String INTENT_KEY_LOCK_WENOTE_APP_BEFORE_SETTINGS = "IS_LOCK_WENOTE_APP_BEFORE_SETTINGS_KEY";

    /**
     * Obtained from ViewModelProviders in onCreate, so they are scoped to this activity and
     * outlive configuration changes.
     */
    private SyncViewModel syncViewModel;
    private BillingViewModel billingViewModel;
    /**
     * Holds the app lock option as it was when settings opened. After settings return, false here
     * together with lock now enabled means lock was switched on in settings, which triggers
     * checkAppLock at once.
     */
    private boolean isLockAfterSettings;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private ImageButton switchTabButton;
    /**
     * Menu items cached by onCreateOptionsMenu. They stay null until the options menu is created,
     * which is why updateMenuVisibility checks addNoteItem before touching any of them.
     */
    private MenuItem addNoteItem;
    private MenuItem addChecklistItem;
    private MenuItem sortItem;
    private MenuItem layoutItem;
    private MenuItem emptyTrashItem;
    private MenuItem searchItem;
    /**
     * Current contextual action mode, or null when none is active; hasActionMode and
     * setActionModeTitle read it.
     */
    private ActionMode actionMode;
    private SmoothProgressBar progressBar;
    /**
     * Most recent snackbar shown through showSnackbar, kept so dismissSnackbar can close it;
     * earlier snackbars are not tracked.
     */
    private Snackbar snackbar;

    /**
     * Colors resolved from theme attributes once in readThemeColors and reused by
     * updateToolbarForType and showSnackbar.
     */
    private int toolbarForeground;
    private int noteToolbarForeground;
    private int snackbarActionColor;
    private int primaryColor;
    private int primaryDarkColor;
    private int archiveToolbarColor;
    private int archiveStatusBarColor;
    private int trashToolbarColor;
    private int trashStatusBarColor;
    /**
     * Whether the theme asks for dark status bar icons; it stays false below API 23, where it is
     * never read.
     */
    private boolean lightStatusBar = false;

    /**
     * Shows the feedback dialog fragment and logs the screen event.
     */
    private void showFeedbackDialog()
    {
        final FragmentManager fm = getSupportFragmentManager();
        FeedbackFragment feedbackDialog = FeedbackFragment.newInstance();
        feedbackDialog.show(fm, "FEEDBACK_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(this, "FeedbackDialogFragment");
    }

    /**
     * Returns whatever fragment occupies the content container, or null before any transaction has
     * run; callers type-check the result before casting it.
     */
    private Fragment getCurrentFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Derives the section from the position of the first checked drawer menu item: position 0 maps
     * to Notes, 1 to Archive and 2 to Trash. Any other checked position, or no checked item at
     * all, yields null. For example, if the third item is checked, the loop reaches i == 2 and
     * returns Trash, so this depends on the drawer menu keeping that order.
     */
    private FragmentType getCurrentFragmentType(){
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isChecked()) {
                if (i == 0) {
                    return FragmentType.Notes;
                }
                else if (i == 1) {
                    return FragmentType.Archive;
                }
                else if (i == 2) {
                    return FragmentType.Trash;
                }else{
                    return null;
                }
            }
        }
        return null;
    }

    private void checkLastSyncFailed()
    {
        // The error flag is cleared before the snackbar appears, so one failed auto sync produces
        // one prompt; tapping the action calls syncNow.
        if (WeNoteOptions.isAutoSyncErrorFlag())
        {
            WeNoteOptions.setAutoSyncErrorFlag(false);
            showSnackbar(R.string.last_sync_with_google_drive_failed, R.string.sync_again, view -> syncNow());
        }
    }

    /**
     * Nulling the field after finish makes hasActionMode report false.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    public void dismissSnackbar()
    {
        if (snackbar != null)
        {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void observeBillingState() {
        // Each purchase result emitted while this activity is started is passed to
        // ShopUtils.handlePurchases.
        billingViewModel.getPurchasesResult().observe(this, ShopUtils::handlePurchases);
    }

    /**
     * Wires drawer taps to onNavigationItemSelected and marks Notes as checked, to match the
     * fragment added in onCreate. The shop entry is shown only when shouldShowShopItem finds
     * something still unowned.
     */
    private void setupNavigationView() {
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_notes);
        navigationView.getMenu().findItem(R.id.nav_shop).setVisible(shouldShowShopItem());
    }

    /**
     * Resolves each color attribute into one reused TypedValue; each value is copied into its
     * field right after the call, because the next resolveAttribute overwrites it.
     */
    private void readThemeColors(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();

        theme.resolveAttribute(R.attr.noteToolbarForeground, typedValue, true);
        noteToolbarForeground = typedValue.data;

        theme.resolveAttribute(R.attr.toolbarForeground, typedValue, true);
        toolbarForeground = typedValue.data;

        theme.resolveAttribute(R.attr.snackbarActionTextColor, typedValue, true);
        snackbarActionColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        primaryColor = typedValue.data;

        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        primaryDarkColor = typedValue.data;

        theme.resolveAttribute(R.attr.archiveToolbarColor, typedValue, true);
        archiveToolbarColor = typedValue.data;

        theme.resolveAttribute(R.attr.archiveStatusBarColor, typedValue, true);
        archiveStatusBarColor = typedValue.data;

        theme.resolveAttribute(R.attr.trashToolbarColor, typedValue, true);
        trashToolbarColor = typedValue.data;

        theme.resolveAttribute(R.attr.trashStatusBarColor, typedValue, true);
        trashStatusBarColor = typedValue.data;

        // windowLightStatusBar exists only from API 23, so older versions keep the default false;
        // the TypedArray is recycled in finally even if reading throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int[] androidLightStatusBarTheme = new int[] {android.R.attr.windowLightStatusBar};
            TypedArray array = getTheme().obtainStyledAttributes(androidLightStatusBarTheme);
            try {
                lightStatusBar = array.getBoolean(0,false);
            } finally {
                array.recycle();
            }
        }
    }

    private void setupSwitchTabButton() {
        TooltipCompat.setTooltipText(switchTabButton, getString(R.string.switch_tab));
        // The tap only does something while NoteTabsFragment is showing; in Archive or Trash it is
        // ignored.
        switchTabButton.setOnClickListener((View view) -> {
            Fragment currentFragment = getCurrentFragment();

            if (currentFragment instanceof NoteTabsFragment) {
                ((NoteTabsFragment) currentFragment).showSwitchTabDialog();
            }
        });
    }

    /**
     * Each LiveData first drops the observers owned by this activity and then adds a fresh one, so
     * calling this again does not stack duplicate observers.
     */
    private void observeViewModels() {
        syncViewModel.getSyncing().removeObservers(this);
        syncViewModel.getSyncing().observe(this, this::setProgressVisible);
        syncViewModel.getStatusMessage().removeObservers(this);
        syncViewModel.getStatusMessage().observe(this, this::showMessage);
        syncViewModel.getSignInRequired().removeObservers(this);
        syncViewModel.getSignInRequired().observe(this, (Boolean silent) -> {
            // Any sign-in-required event starts the interactive Google sign-in flow, whatever the
            // silent flag says; its result returns to onActivityResult under REQUEST_CODE_SIGN_IN.
            startActivityForResult(DriveSync.getGoogleSignInClient().getSignInIntent(), REQUEST_CODE_SIGN_IN);
        });
        syncViewModel.getAutoSyncEnabled().removeObservers(this);
        syncViewModel.getAutoSyncEnabled().observe(this, (Boolean autoSyncEnabled) -> {
            // Only a true value is stored in the options and refreshes the current tab; a false
            // emission changes nothing here.
            if (autoSyncEnabled) {
                WeNoteOptions.setAutoSyncToGoogleDrive(autoSyncEnabled);
                updateCurrentFragment();
            }
        });
        syncViewModel.getAccount().removeObservers(this);
        syncViewModel.getAccount().observe(this, request -> {
            // Launches the intent carried by the emitted request; the outcome comes back under
            // REQUEST_CODE_AUTO_SYNC_SIGN_IN.
            startActivityForResult(request.getIntent(), REQUEST_CODE_AUTO_SYNC_SIGN_IN);
        });
    }

    private void openSearch()
    {
        Intent intent = new Intent(this, SearchFragmentActivity.class);
        startActivity(intent);
        // Zero animation resources turn off the enter and exit transition for the search screen.
        overridePendingTransition(0,0);
    }

    /**
     * Compares the themeName string of the theme this activity was created with against the theme
     * name now stored in the options. If settings stored a different theme since creation, the
     * names differ, the method returns true, and onResume recreates the activity.
     */
    private boolean isThemeChanged() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(com.meltevia.wenote.R.attr.themeName, typedValue, true);
        String currentThemeName = typedValue.string.toString();
        String newThemeName = WeNoteOptions.INSTANCE.getTheme().name();
        return !newThemeName.equals(currentThemeName);
    }

    /**
     * Forwards only to NoteTabsFragment; in Archive or Trash the call has no effect.
     */
    private void updateCurrentFragment() {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment instanceof NoteTabsFragment) {
            ((NoteTabsFragment) currentFragment).updateCurrentFragment();
        }
    }

    private void openSettings() {
        // Remembers the lock option before settings open, so onActivityResult can tell whether
        // lock was newly enabled there.
        isLockAfterSettings = WeNoteOptions.isLockWeNoteApp();
        startActivityForResult(new Intent(this, PreferenceFragmentActivity.class), REQUEST_CODE_SETTINGS);
    }

    private void openShop() {
        ShopUtils.showShopDialog(getSupportFragmentManager(), Shop.Combo);
        AppUtils.logActivityEvent(this, "ShopDialogFragment");
    }

    /**
     * Hides the shop entry once Premium or Combo is owned; otherwise shows it if at least one
     * other shop item is still unowned. For example, with neither bundle owned but every other
     * item owned, the loop finds nothing and the method returns false.
     */
    private boolean shouldShowShopItem() {
        if (WeNoteOptions.INSTANCE.getShopFlag(Shop.Premium)) {
            return false;
        }

        if (WeNoteOptions.INSTANCE.getShopFlag(Shop.Combo)) {
            return false;
        }

        for (Shop shop : Shop.values()) {
            if (shop != Shop.Premium && shop != Shop.Combo) {
                if (!WeNoteOptions.INSTANCE.getShopFlag(shop)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Does nothing when app lock is off. Otherwise it reads the stored password once and, when one
     * exists, opens the lock screen with it as an extra and no transition animation; a null
     * password leaves the app unlocked. A cancelled lock screen finishes this activity in
     * onActivityResult.
     */
    private void checkAppLock() {
        if (!WeNoteOptions.isLockWeNoteApp()) {
            return;
        }

        AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, password -> {
            if (password == null) {
                return;
            }

            Intent intent = new Intent(this, LockFragmentActivity.class);
            intent.putExtra("INTENT_EXTRA_PASSWORD", password);
            startActivityForResult(intent, REQUEST_CODE_LOCK);
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Records each current option as an analytics event; onCreate calls it only on a fresh start,
     * not on recreation.
     */
    private void logSettings()
    {
        AppUtils.logEvent("MainActivity", "layout", WeNoteOptions.INSTANCE.getLayout(LayoutType.All).name());
        AppUtils.logEvent("MainActivity", "layout_for_calendar", WeNoteOptions.INSTANCE.getLayout(LayoutType.Calendar).name());
        AppUtils.logEvent("MainActivity", "attachment_quality", WeNoteOptions.INSTANCE.getAttachmentQuality().name());
        AppUtils.logEvent("MainActivity", "notes_sort_info", WeNoteOptions.INSTANCE.getNotesSortInfo().name());
        AppUtils.logEvent("MainActivity", "is_auto_sync_to_google_drive", Boolean.toString(WeNoteOptions.isAutoSyncToGoogleDrive()));
        AppUtils.logEvent("MainActivity", "is_auto_backup", Boolean.toString(WeNoteOptions.isAutoBackup()));
        AppUtils.logEvent("MainActivity", "is_pin_to_status_bar", Boolean.toString(WeNoteOptions.isPinToStatusBar()));
        AppUtils.logEvent("MainActivity", "theme", WeNoteOptions.INSTANCE.getTheme().name());
        AppUtils.logEvent("MainActivity", "is_auto_url_link", Boolean.toString(WeNoteOptions.isAutoUrlLink()));
        AppUtils.logEvent("MainActivity", "is_auto_phone_link", Boolean.toString(WeNoteOptions.isAutoPhoneLink()));
        AppUtils.logEvent("MainActivity", "is_show_lunar_calendar", Boolean.toString(WeNoteOptions.isShowLunarCalendar()));
        AppUtils.logEvent("MainActivity", "is_24_hour_clock", Boolean.toString(WeNoteOptions.is24HourClock()));
        AppUtils.logEvent("MainActivity", "is_move_checked_item_to_bottom", Boolean.toString(WeNoteOptions.isMoveCheckedItemToBottom()));
        AppUtils.logEvent("MainActivity", "is_lock_wenote_app", Boolean.toString(WeNoteOptions.isLockWeNoteApp()));
        AppUtils.logEvent("MainActivity", "font_type", WeNoteOptions.INSTANCE.getFontType().name());
        AppUtils.logEvent("MainActivity", "card_display", WeNoteOptions.INSTANCE.getCardDisplay().name());
    }

    /**
     * Must run before super.onCreate and setContentView, so the inflated views and the attributes
     * read in readThemeColors come from the selected theme.
     */
    private void applyTheme(Context context)
    {
        context.setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.TransparentStatusBar));
    }

    /**
     * Enables auto backup at once when both read and write storage permissions are already held:
     * it schedules the backup work and refreshes the current tab. Otherwise it asks for the
     * permissions, first through a confirm dialog when the system says a rationale should be
     * shown.
     */
    public void checkStoragePermissionForBackup()
    {
        if (BackupUtils.hasWriteStoragePermission() && BackupUtils.hasReadStoragePermission())
        {
            WeNoteOptions.setAutoBackup(true);
            BackupUtils.scheduleBackupWork();
            updateCurrentFragment();
        }
        // When the system asks for a rationale, explain it in a confirm dialog first; otherwise request the permission directly.
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            GenericConfirmDialog confirmDialog = GenericConfirmDialog.newInstance(0, R.string.get_write_external_storage_permission_rationale_backup, android.R.string.yes, 0, DIALOG_ID_WRITE_PERMISSION);
            confirmDialog.show(getSupportFragmentManager(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
        }
        else
        {
            BackupUtils.requestStoragePermission(this);
        }
    }

    /**
     * Dismissing the rationale dialog still requests the permission, the same as confirming it.
     */
    @Override
    public void onDialogDismissed(int dialogFragmentId) {
        switch (dialogFragmentId) {
            case DIALOG_ID_WRITE_PERMISSION:
                BackupUtils.requestStoragePermission(this);
                break;
        }
    }

    @Override
    public void onConfirmed(int dialogFragmentId) {
        switch (dialogFragmentId) {
            case DIALOG_ID_WRITE_PERMISSION:
                BackupUtils.requestStoragePermission(this);
                break;
        }
    }

    /**
     * Creates a note of the given type only when NoteTabsFragment is showing; otherwise the
     * request is dropped.
     */
    public void addNote(PlainNote.Type type) {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment instanceof NoteTabsFragment) {
            ((NoteTabsFragment) currentFragment).createNote(type);
        }
    }

    /**
     * Opens the editor only through NoteTabsFragment; in other sections the note is not shown.
     */
    public void showNote(Note note) {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment instanceof NoteTabsFragment) {
            ((NoteTabsFragment) currentFragment).openNoteEditor(note);
        }
    }

    /**
     * Passes the flag to NoteTabsFragment's tab strokes; it has no effect in Archive or Trash.
     */
    public void setFragmentFlag(boolean flag)
    {
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment instanceof NoteTabsFragment)
        {
            ((NoteTabsFragment) currentFragment).updateTabStrokes(flag);
        }
    }

    /**
     * Setup order matters. The theme is applied before super.onCreate and colors are read after
     * the layout is set. The toolbar becomes the action bar before the drawer toggle attaches to
     * it, and the view models exist before their LiveData is observed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        readThemeColors();
        appBarLayout = findViewById(R.id.app_bar_layout);
        toolbar = findViewById(R.id.toolbar);
        switchTabButton = toolbar.findViewById(R.id.switch_tab_image_button);
        progressBar = findViewById(R.id.smooth_progress_bar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the drawer indicator to match the drawer's current open or closed state.
        drawerToggle.syncState();
        setupNavigationView();
        // Starts flat, matching the Notes styling that updateToolbarForType applies.
        setAppBarElevation(false);
        syncViewModel = ViewModelProviders.of(this).get(SyncViewModel.class);
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel.class);
        observeViewModels();
        observeBillingState();
        setupSwitchTabButton();
        checkLastSyncFailed();

        // Only on a fresh start does this add NoteTabsFragment and run launch tracking, settings
        // logging, the lock check and the sticky notification sync. After recreation the fragment
        // manager restores the content fragment itself, and only the saved lock flag needs reading
        // back.
        if (savedInstanceState == null)
        {
            NoteTabsFragment noteTabsFragment = NoteTabsFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content, noteTabsFragment);
            fragmentTransaction.commit();
            AppLaunchTracker.track(this);
            logSettings();
            checkAppLock();
            StickyNotifications.syncNotifications(this);
        }
        else
        {
            isLockAfterSettings = savedInstanceState.getBoolean(INTENT_KEY_LOCK_WENOTE_APP_BEFORE_SETTINGS);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Settings may have switched the theme while this activity was paused; if the stored theme
        // no longer matches, the activity is rebuilt with the new one.
        if (isThemeChanged())
        {
            recreateActivity();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Close the drawer if it is open.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            // With the drawer already closed, back falls through to the default activity handling.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.main, menu);
        // Items are cached here for updateMenuVisibility, which runs later without a Menu
        // reference.
        addNoteItem = menu.findItem(R.id.action_add_note);
        addChecklistItem = menu.findItem(R.id.action_add_checklist);
        sortItem = menu.findItem(R.id.action_sort);
        layoutItem = menu.findItem(R.id.action_layout);
        emptyTrashItem = menu.findItem(R.id.action_empty_trash);
        searchItem = menu.findItem(R.id.action_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The add actions need no fragment lookup, because addNote checks the fragment type
        // itself.
        if (id == R.id.action_add_note)
        {
            addNote(PlainNote.Type.Text);
            AppUtils.logEvent("MainActivity", "menu", "action_add_note");
            return true;
        }
        else if (id == R.id.action_add_checklist)
        {
            addNote(PlainNote.Type.Checklist);
            AppUtils.logEvent("MainActivity", "menu", "action_add_checklist");
            return true;
        }

        Fragment currentFragment = getCurrentFragment();

        // Sort and layout go to whichever of the three section fragments is showing; the item is
        // reported as handled even when none of them matches.
        if (id == R.id.action_sort)
        {
            if (currentFragment instanceof NoteTabsFragment) {
                ((NoteTabsFragment) currentFragment).showSortDialog();
            }
            else if(currentFragment instanceof ArchiveFragment)
            {
                ((ArchiveFragment) currentFragment).showSortDialog();
            }
            else if(currentFragment instanceof TrashFragment)
            {
                ((TrashFragment) currentFragment).showSortDialog();
            }

            AppUtils.logEvent("MainActivity", "menu", "action_sort");
            return true;
        }

        if (id == R.id.action_layout)
        {
            if (currentFragment instanceof NoteTabsFragment) {
                ((NoteTabsFragment) currentFragment).showLayoutDialog();
            }
            else if(currentFragment instanceof ArchiveFragment)
            {
                ((ArchiveFragment) currentFragment).showLayoutDialog();
            }
            else if(currentFragment instanceof TrashFragment)
            {
                ((TrashFragment) currentFragment).showLayoutDialog();
            }

            AppUtils.logEvent("MainActivity", "menu", "action_layout");
            return true;
        }

        if (id == R.id.action_empty_trash)
        {
            // The confirm dialog is requested with a null selection argument, and only when
            // TrashFragment is showing.
            if (currentFragment instanceof TrashFragment) {
                ((TrashFragment) currentFragment).showConfirmDeleteDialog((SparseBooleanArrayParcelable) null);
            }

            AppUtils.logEvent("MainActivity", "menu", "action_empty_trash");
            return true;
        }

        if (id == R.id.action_search)
        {
            openSearch();
            AppUtils.logEvent("MainActivity", "menu", "action_search");
            return true;
        }

        // Ids not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is prepared, so item visibility is recomputed from the checked
        // drawer item and the current fragment's contents.
        boolean result = super.onPrepareOptionsMenu(menu);
        FragmentType fragmentType = getCurrentFragmentType();
        updateMenuVisibility(fragmentType);
        return result;
    }

    /**
     * Applies per-section visibility rules. Notes shows every item except empty trash. Archive
     * hides the add items and empty trash, and shows sort, layout and search only when
     * ArchiveFragment has notes. Trash hides the add items and search, and shows empty trash, sort
     * and layout only when TrashFragment is not empty.
     */
    public void updateMenuVisibility(FragmentType fragmentType) {
        switch (fragmentType) {
            case Notes: {
                // The null check covers calls made before onCreateOptionsMenu; all six items are
                // assigned together there, so checking one is enough.
                if (addNoteItem != null) {
                    addNoteItem.setVisible(true);
                    addChecklistItem.setVisible(true);
                    sortItem.setVisible(true);
                    layoutItem.setVisible(true);
                    searchItem.setVisible(true);
                    emptyTrashItem.setVisible(false);
                }
                break;
            }
            case Archive: {
                if (addNoteItem != null) {
                    addNoteItem.setVisible(false);
                    addChecklistItem.setVisible(false);
                    emptyTrashItem.setVisible(false);
                    Fragment archiveFragment = getCurrentFragment();

                    if (archiveFragment instanceof ArchiveFragment) {
                        if (((ArchiveFragment) archiveFragment).hasNoNotes()) {
                            sortItem.setVisible(false);
                            layoutItem.setVisible(false);
                            searchItem.setVisible(false);
                        }
                        else {
                            sortItem.setVisible(true);
                            layoutItem.setVisible(true);
                            searchItem.setVisible(true);
                        }
                    }
                    else {
                        sortItem.setVisible(false);
                        layoutItem.setVisible(false);
                        searchItem.setVisible(false);
                    }
                }
                break;
            }
            case Trash: {
                if (addNoteItem != null) {
                    addNoteItem.setVisible(false);
                    addChecklistItem.setVisible(false);
                    Fragment trashFragment = getCurrentFragment();

                    if (trashFragment instanceof TrashFragment) {

                        if (((TrashFragment) trashFragment).isTrashEmpty()) {
                            emptyTrashItem.setVisible(false);
                            sortItem.setVisible(false);
                            layoutItem.setVisible(false);
                            searchItem.setVisible(false);
                        }
                        else {
                            emptyTrashItem.setVisible(true);
                            sortItem.setVisible(true);
                            layoutItem.setVisible(true);
                            // Search stays hidden in Trash even when it holds notes.
                            searchItem.setVisible(false);
                        }
                    }
                    else {
                        emptyTrashItem.setVisible(false);
                        sortItem.setVisible(false);
                        layoutItem.setVisible(false);
                        searchItem.setVisible(false);
                    }
                }
                break;
            }
            default: {
                // Any other enum value reaches this assertion.
                AppUtils.requireTrue(false);
                break;
            }
        }
    }

    /**
     * Replaces the content fragment only when the tapped section differs from the one showing, so
     * tapping the current section keeps its state; each switch also restyles the toolbar.
     * Settings, feedback and shop open on top without changing the content fragment, and the
     * drawer is closed for every item.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        dismissSnackbar();
        Fragment currentFragment = getCurrentFragment();

        int id = item.getItemId();

        if (id == R.id.nav_notes)
        {
            if (!(currentFragment instanceof NoteTabsFragment))
            {
                NoteTabsFragment noteTabsFragment = NoteTabsFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, noteTabsFragment);
                fragmentTransaction.commit();
                updateToolbarForType(FragmentType.Notes);
            }
        }
        else if (id == R.id.nav_archive)
        {
            if (!(currentFragment instanceof ArchiveFragment))
            {
                ArchiveFragment archiveFragment = ArchiveFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, archiveFragment);
                fragmentTransaction.commit();
                updateToolbarForType(FragmentType.Archive);
            }
        }
        else if (id == R.id.nav_trash)
        {
            if (!(currentFragment instanceof TrashFragment))
            {
                TrashFragment fragmentManagerTrash = TrashFragment.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.content, fragmentManagerTrash);
                fragmentTransaction.commit();
                updateToolbarForType(FragmentType.Trash);
            }
        }
        else if (id == R.id.nav_settings)
        {
            openSettings();
        }
        else if (id == R.id.nav_feedback)
        {
            showFeedbackDialog();
        }
        else if (id == R.id.nav_shop)
        {
            openShop();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Resolves a string resource and delegates to the String overload.
     */
    private void showSnackbar(int message, int action, View.OnClickListener clicker)
    {
        showSnackbar(getString(message), action, clicker);
    }

    /**
     * The snackbar is anchored to the content container and uses LENGTH_LONG. An action button in
     * the theme's action color is added only when both an action string id and a listener are
     * given, so passing 0 or null yields a plain message.
     */
    public void showSnackbar(String message, int action, View.OnClickListener clicker)
    {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG);

        if ((action != 0) && (clicker != null))
        {
            snackbar.setActionTextColor(snackbarActionColor);
            snackbar.setAction(action, clicker);
        }

        snackbar.show();
        // Stored after show so dismissSnackbar can close it later; this replaces any previous
        // reference.
        this.snackbar = snackbar;
    }

    private void showMessage(String message)
    {
        showSnackbar(message, 0, null);
    }

    /**
     * Precondition: an action mode must be active, as reported by hasActionMode.
     */
    public void setActionModeTitle(String title) {
        actionMode.setTitle(title);
    }

    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        // Starts the mode through the AppCompat delegate and keeps it, so finishActionMode and
        // setActionModeTitle can reach it.
        actionMode = super.getDelegate().startSupportActionMode(callback);
        return actionMode;
    }

    public boolean hasActionMode()
    {
        return (actionMode != null);
    }

    /**
     * Elevation is 4dp converted to pixels when raised and 0 otherwise; updateToolbarForType
     * raises it for Archive and Trash only.
     */
    private void setAppBarElevation(boolean elevated)
    {
        if (elevated)
        {
            ViewCompat.setElevation(appBarLayout, AppUtils.dpToPixels(4.0f));
        }
        else
        {
            ViewCompat.setElevation(appBarLayout, 0.0f);
        }
    }

    /**
     * Applies one section's styling: toolbar color, status bar color, the foreground tint for the
     * title, overflow icon and drawer arrow, the title text, and menu visibility. Notes uses the
     * primary colors and a flat bar; Archive and Trash use their own colors with elevation. The
     * switch tab button is hidden in all three cases.
     */
    public void updateToolbarForType(FragmentType type) {
        switch (type) {
            case Notes: {
                setAppBarElevation(false);
                toolbar.setBackgroundColor(primaryColor);
                setStatusBarColor(primaryDarkColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (lightStatusBar) {
                        View decorView = getWindow().getDecorView();
                        // OR adds the light-status-bar bit and keeps the other system UI flags;
                        // for example, a visibility of 0 becomes 0x2000. The else branch ANDs with
                        // the complement to clear only that bit, turning 0x2000 back into 0.
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                    else {
                        View decorView = getWindow().getDecorView();
                        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                }

                toolbar.setTitleTextColor(noteToolbarForeground);
                toolbar.getOverflowIcon().setColorFilter(noteToolbarForeground, PorterDuff.Mode.SRC_ATOP);
                drawerToggle.getDrawerArrowDrawable().setColor(noteToolbarForeground);
                setTitle(R.string.app_name);
                setSwitchTabVisibility(ImageButton.GONE);
                updateMenuVisibility(type);
                break;
            }
            case Archive: {
                setAppBarElevation(true);
                toolbar.setBackgroundColor(archiveToolbarColor);
                setStatusBarColor(archiveStatusBarColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Archive always clears the light status bar bit, whatever the theme, so the
                    // status bar icons are light on its color.
                    View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

                toolbar.setTitleTextColor(toolbarForeground);
                toolbar.getOverflowIcon().setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_ATOP);
                drawerToggle.getDrawerArrowDrawable().setColor(toolbarForeground);
                setTitle(R.string.nav_archive);
                setSwitchTabVisibility(ImageButton.GONE);
                updateMenuVisibility(type);
                break;
            }
            case Trash: {
                setAppBarElevation(true);
                toolbar.setBackgroundColor(trashToolbarColor);
                setStatusBarColor(trashStatusBarColor);

                // Trash likewise clears the light status bar bit unconditionally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    View decorView = getWindow().getDecorView();
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

                toolbar.setTitleTextColor(toolbarForeground);
                toolbar.getOverflowIcon().setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_ATOP);
                drawerToggle.getDrawerArrowDrawable().setColor(toolbarForeground);
                setTitle(R.string.nav_trash);
                setSwitchTabVisibility(ImageButton.GONE);
                updateMenuVisibility(type);
                break;
            }
            default: {
                AppUtils.requireTrue(false);
                break;
            }
        }
    }

    public void setStatusBarColor(int color)
    {
        // DrawerLayout paints the status bar area behind the drawer, so the color is set there
        // rather than on the window.
        drawerLayout.setStatusBarBackgroundColor(color);
    }

    public void setSwitchTabVisibility(int visibility) {
        switchTabButton.setVisibility(visibility);
    }

    public void syncNow()
    {
        DriveSync.signInThenSync(syncViewModel);
    }

    public void recreateActivity()
    {
        // Posting recreate with a 1 ms delay defers it until the current callback, such as
        // onResume or onActivityResult, has returned.
        new Handler().postDelayed(() -> recreate(), 1);
    }

    private void setProgressVisible(boolean show)
    {
        if (show)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both success handlers call silentSignInThenSyncAsync with false first and differ only in the
     * last argument: true after interactive sign-in succeeds, false after the auto sync account
     * request succeeds.
     */
    private void handleSyncSuccess(Intent data) {
        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, true);
    }

    /**
     * Falls back to the interactive sign-in flow; its result returns under REQUEST_CODE_SIGN_IN.
     */
    private void startSignIn(Intent data) {
        startActivityForResult(DriveSync.getGoogleSignInClient().getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    private void handleSyncFailure(Intent data) {
        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, false);
    }

    private void showDriveLoginError(Intent data) {
        showErrorSnackbar(R.string.unable_log_in_to_google_drive);
    }

    /**
     * Shows a plain message with no action button.
     */
    private void showErrorSnackbar(int error)
    {
        showSnackbar(error, 0, null);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Only the first entry of grantResults is checked; an empty array, which Android returns
        // when the request is interrupted, counts as not granted.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    WeNoteOptions.setAutoBackup(true);
                    BackupUtils.scheduleBackupWork();
                    updateCurrentFragment();
                }
                // If user denied permission and selected don't ask again, need to redirect user to app settings.
                else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    String message = getString(R.string.grant_storage_permission_to_backup);
                    showSnackbar(message, R.string.permissions, view -> AppUtils.openAppSettings(this));
                }
                // A denial that still allows asking again ends here without any message.
                break;
            default:
                // Other codes go to the superclass, which dispatches them to fragments that made
                // their own permission requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Interactive sign-in: success resumes sync through silent sign-in, and any other
            // result shows a login error snackbar.
            case REQUEST_CODE_SIGN_IN: {
                if (resultCode == Activity.RESULT_OK) {
                    handleSyncSuccess(data);
                }
                else {
                    showDriveLoginError(data);
                }
                break;
            }
            // Account request from auto sync: success continues through silent sign-in, and any
            // other result starts the interactive sign-in.
            case REQUEST_CODE_AUTO_SYNC_SIGN_IN: {
                if (resultCode == Activity.RESULT_OK) {
                    handleSyncFailure(data);
                }
                else {
                    startSignIn(data);
                }
                break;
            }
            // Every return from settings refreshes whichever section fragment is showing, since
            // displayed options may have changed; a recreate result then rebuilds the activity.
            case REQUEST_CODE_SETTINGS: {
                Fragment fragment = getCurrentFragment();

                if (fragment instanceof NoteTabsFragment) {
                    ((NoteTabsFragment) fragment).refreshCurrentFragment();
                }
                else if (fragment instanceof ArchiveFragment) {
                    ((ArchiveFragment) fragment).notifyAdapterChanged();
                }
                else if (fragment instanceof TrashFragment) {
                    ((TrashFragment) fragment).notifyAdapterChanged();
                }

                if (resultCode == RESULT_CODE_RECREATE) {
                    recreateActivity();
                }

                // Locks at once if app lock was turned on during settings; setting the flag first
                // keeps this from firing again on a later return.
                if (!isLockAfterSettings && WeNoteOptions.isLockWeNoteApp()) {
                    isLockAfterSettings = true;
                    checkAppLock();
                }
                break;
            }
            case REQUEST_CODE_LOCK: {
                // A cancelled lock screen closes this activity, so the notes are not reachable
                // past it.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
            }
            default: {
                // Requests started by fragments arrive with other codes and are routed to them by
                // the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity still knows the lock option that held before settings
        // opened.
        outState.putBoolean(INTENT_KEY_LOCK_WENOTE_APP_BEFORE_SETTINGS, isLockAfterSettings);
    }
}
