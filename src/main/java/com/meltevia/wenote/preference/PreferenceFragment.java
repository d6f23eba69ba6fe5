/*
 * Runs the app's settings screen. It inflates the preference XML, looks up each entry by key,
 * fills in summaries and list values from WeNoteOptions and other sources, and wires clicks to
 * dialogs, Google sign-in, Drive sync, backup and lock actions. Answers come back in three ways:
 * through the listener interfaces it implements, through onActivityResult for sign-in intents, and
 * through onRequestPermissionsResult for storage access, with integer request codes tying each
 * request to its handler. Shared-preference changes are only observed between onResume and
 * onPause. SyncViewModel and PasswordViewModel, taken from the host activity, push syncing, lock
 * and password state back into the entries. Several changes set the host activity's result to 5.
 */
package com.meltevia.wenote.preference;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.GenericConfirmDialog;
import com.meltevia.wenote.NoteDialogListener;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.AttachmentQuality;
import com.meltevia.wenote.attachment.AttachmentQualityDialog;
import com.meltevia.wenote.attachment.AttachmentQualityListener;
import com.meltevia.wenote.backup.BackupFragmentActivity;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.calendar.FirstDayOfWeek;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordViewModel;
import com.meltevia.wenote.password.ClearLockDialogFragment;
import com.meltevia.wenote.password.ClearLockListener;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.SecretUnlockDialogFragment;
import com.meltevia.wenote.password.SecretUnlockListener;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.share.ShareHelper;
import com.meltevia.wenote.sync.DriveSync;
import com.meltevia.wenote.sync.SyncViewModel;
import com.meltevia.wenote.theme.ThemeDialogFragment;
import com.meltevia.wenote.theme.ThemeListener;
import com.meltevia.wenote.ui.CardDisplay;
import com.meltevia.wenote.ui.TextSize;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every dialog opened here targets this fragment with setTargetFragment(this, 0), so the listener
 * methods below receive the dialogs' answers. getCallbackFragment returns this same instance.
 */
public class PreferenceFragment extends PreferenceFragmentCompat
        implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, SharedPreferences.OnSharedPreferenceChangeListener,
        LogOutListener, InputPasswordListener, ClearLockListener, SecretUnlockListener,
        AttachmentQualityListener, NoteDialogListener,
        ThemeListener {

    private static final String TAG = "PreferenceFragment";

    /**
     * These keys name the two switches whose changes onSharedPreferenceChanged turns into sync and
     * backup actions. They are also used with findPreference, so they must match the keys in
     * R.xml.preferences.
     */
    private static final String AUTO_SYNC_KEY = "AUTO_SYNC_TO_GOOGLE_DRIVE";
    private static final String AUTO_BACKUP_KEY = "AUTO_BACKUP";

    private Preference googleDrivePreference;
    private Preference trelloPreference;
    private Preference privacyPolicyPreference;
    private Preference versionPreference;
    private SyncViewModel syncViewModel;
    private PasswordViewModel passwordViewModel;
    private SwitchPreferenceCompat autoSyncPreference;
    private Preference tapToSyncPreference;
    private Preference themePreference;
    private ListPreference textSizePreference;
    private ListPreference fontTypePreference;
    private ListPreference cardDisplayPreference;
    private ListPreference firstDayOfWeekPreference;
    private Preference reminderSoundPreference;
    private Preference setupLockPreference;
    private Preference clearLockPreference;
    private CheckBoxPreference lockAppPreference;
    private CheckBoxPreference scrollCalendarPreference;
    private Preference secretUnlockPreference;
    private Preference attachmentQualityPreference;
    private Preference backupPreference;
    private SwitchPreferenceCompat autoBackupPreference;
    private Preference ratePreference;
    private Preference translationsPreference;
    private Preference facebookPreference;
    private Preference sharePreference;
    /**
     * Holds the number of recent taps on the version entry. onVersionClicked raises it and a
     * delayed runnable resets it; once it passes 20, further taps are ignored.
     */
    private volatile int secretClickCount = 0;

    /**
     * This only ever unchecks the switch. With no signed-in Google account auto sync is turned
     * off, while a present account leaves the stored value as it is.
     */
    private void updateAutoSyncSwitch() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount == null) {
            autoSyncPreference.setChecked(false);
        }
    }

    private void updateGoogleAccountSummary() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        if (googleAccount != null) {
            googleDrivePreference.setSummary(googleAccount.getDisplayName());
        } else {
            googleDrivePreference.setSummary(R.string.preference_not_log_in);
        }
    }

    private void updateReminderSoundSummary() {
        // From Android O on, the sound is picked in the notification channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reminderSoundPreference.setSummary((CharSequence) null);
        } else {
            reminderSoundPreference.setSummary(ReminderSoundPreferenceDialogFragment.getRingtoneTitle());
        }
    }

    /**
     * Hides the scroll-to-reminders checkbox while the fullscreen calendar option is on and shows
     * it otherwise. onSharedPreferenceChanged reruns this when FULLSCREEN_CALENDAR changes.
     */
    private void updateCalendarScrollSummary() {
        if (WeNoteOptions.isFullscreenCalendar()) {
            scrollCalendarPreference.setVisible(false);
        } else {
            scrollCalendarPreference.setVisible(true);
        }
    }

    private void updateSyncSummary() {
        // A timestamp of zero or less means no sync has happened yet, so the summary is cleared.
        // Otherwise the summary is the synced_template string filled with a relative time from
        // AppUtils.formatRelativeTime.
        long timestamp = WeNoteOptions.getLastSyncTimestamp();
        if (timestamp <= 0) {
            tapToSyncPreference.setSummary((CharSequence) null);
        } else {
            CharSequence relativeTime = AppUtils.formatRelativeTime(timestamp, true, false,
                false);
            CharSequence summary = getString(R.string.synced_template, relativeTime);
            tapToSyncPreference.setSummary(summary);
        }
    }

    private void updateThemeSummary() {
        Theme theme = WeNoteOptions.INSTANCE.getTheme();
        themePreference.setSummary(theme.stringResourceId);
    }

    // Twenty quick taps on the version reveal the secret unlock option; the count resets
    // when no further tap follows within 1024 ms.
    private boolean onVersionClicked() {
        // Once the hidden entry is visible, taps do nothing more.
        if (secretUnlockPreference.isVisible()) {
            return true;
        }
        // After the twentieth tap the count is pushed to 21, so every later tap stops here.
        if (secretClickCount >= 20) {
            return true;
        }
        ++secretClickCount;
        // Each tap posts a check holding the count it produced, and the count is reset only if no
        // later tap changed it within 1024 ms. For example, with three quick taps and then a
        // pause, the first two runnables see 3 and do nothing, while the third sees 3 == 3 and
        // resets the count to 0.
        final int snapshot = secretClickCount;
        Handler handler = new Handler();
        handler.postDelayed(
            () -> {
                if (snapshot == secretClickCount) {
                    secretClickCount = 0;
                }
            },
            1024
        );
        // This runs on exactly the twentieth counted tap; the extra increment keeps it from
        // running again, and the runnable holding snapshot 20 then sees 21 and leaves the count
        // alone. The entry is revealed only when observeTrashCount reports more than zero.
        if (secretClickCount == 20) {
            secretClickCount += 1;
            AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
                if (count > 0) {
                    secretUnlockPreference.setVisible(true);
                    AppUtils.logEvent(TAG, "versionPreferenceSecretClick", null);
                    AppUtils.showLongToastRes(R.string.activate_secret_unlock_note_feature);
                }
            });
        }
        return true;
    }

    public static PreferenceFragment newInstance() {
        PreferenceFragment fragment = new PreferenceFragment();
        return fragment;
    }

    /**
     * Both the availability check and the creation of parent directories must pass before
     * BackupFragmentActivity starts. Either failure shows the backup_failed toast instead.
     */
    private void startBackup() {
        if (!BackupUtils.isBackupDirectoryAvailable()) {
            AppUtils.showShortToastRes(R.string.backup_failed);
        } else if (!AppUtils.createParentDirs(BackupUtils.getBackupDirectory())) {
            AppUtils.showShortToastRes(R.string.backup_failed);
        } else {
            Intent intent = new Intent(getActivity(), BackupFragmentActivity.class);
            startActivity(intent);
        }
    }

    private void showAttachmentQualityDialog() {
        AttachmentQualityDialog dialog = AttachmentQualityDialog.newInstance();
        // Targeting this fragment is what lets the chosen quality return through
        // onAttachmentQualityChanged.
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "ATTACHMENT_QUALITY_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(requireActivity(), "AttachmentQualityDialogFragment");
    }

    private void requestBackupPermission() {
        // Below Jelly Bean the backup starts with no permission check. From Jelly Bean on, both
        // storage permissions must be held. Otherwise a rationale dialog with code 23 is shown
        // when the system asks for one, or the permissions are requested straight away with code
        // 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (BackupUtils.hasWriteStoragePermission() && BackupUtils.hasReadStoragePermission()) {
                startBackup();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(0,
                        R.string.get_write_external_storage_permission_rationale_backup,
                        android.R.string.yes, 0, 23);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getParentFragmentManager(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
                    // Returning here makes the permission request wait for the dialog; onConfirmed
                    // and onDialogDismissed both turn code 23 into requestStoragePermission.
                    return;
                }

                requestStoragePermission();
            }
        } else {
            startBackup();
        }
    }

    /**
     * A confirmation dialog, given the locked-note count (observeTrashCount counts locked notes),
     * is shown only when there are locked notes, which clearing the lock deletes.
     * Otherwise the PasswordRepository data is deleted right away.
     */
    private void showClearPasswordDialog() {
        AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
            if (count > 0) {
                ClearLockDialogFragment dialog = ClearLockDialogFragment.newInstance(count);
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "CONFIRM_CLEAR_PASSWORD_DIALOG_FRAGMENT");
                AppUtils.logActivityEvent(requireActivity(), "ConfirmClearPasswordDialogFragment");
            } else {
                PasswordRepository.INSTANCE.deleteAllData();
                AppUtils.logEvent(TAG, "clearPassword", null);
            }
        });
    }

    private PreferenceFragmentActivity getPreferenceActivity() {
        // The cast assumes the fragment runs inside PreferenceFragmentActivity; any other host
        // makes every caller of this method throw ClassCastException.
        return (PreferenceFragmentActivity) requireActivity();
    }

    private void signInToGoogleDrive() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        // When an account is already signed in, tapping the entry offers log out instead, and the
        // dialog answers through logOut. When no account is signed in, the sign-in intent starts
        // with request code 2, which onActivityResult handles.
        if (googleAccount != null) {
            LogOutDialogFragment dialog = LogOutDialogFragment.newInstance(googleAccount.getDisplayName());
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "PREFERENCE_CONFIRM_LOG_OUT_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(requireActivity(), "PreferenceConfirmLogOutDialogFragment");
        } else {
            startActivityForResult(DriveSync.getGoogleSignInClient().getSignInIntent(), 2);
        }
    }

    private void updateCardDisplayList() {
        // The list preferences store enum constant names, so WeNoteOptions values are written back
        // by name, and onSharedPreferenceChanged reads them with valueOf.
        cardDisplayPreference.setValue(WeNoteOptions.INSTANCE.getCardDisplay().name());
    }

    private void updateFirstDayOfWeekList() {
        firstDayOfWeekPreference.setValue(WeNoteOptions.INSTANCE.getFirstDayOfWeek().name());
    }

    private void updateFontTypeList() {
        fontTypePreference.setValue(WeNoteOptions.INSTANCE.getFontType().name());
    }

    private void observePasswordState() {
        // Observers this fragment registered earlier are removed first, so a repeated call does
        // not attach a second copy.
        passwordViewModel.getLocked().removeObservers(this);
        passwordViewModel.getLocked().observe(this, (Boolean lock) -> {
            // Lock state drives the same enable and disable logic as syncing. A change to unlocked
            // also shows the success snackbar.
            applyLockState(lock);
            if (!lock) {
                getPreferenceActivity().showSnackbarResource(R.string.secret_unlock_notes_success);
            }
        });

        passwordViewModel.getPassword().removeObservers(this);
        passwordViewModel.getPassword().observe(this, (Password privatePassword) -> {
            // Every password emission re-enables the setup entry, which onCreate disabled until
            // this first value arrives. With no password, the clear-lock and app-lock entries are
            // hidden and the app-lock checkbox is also unchecked.
            setupLockPreference.setEnabled(true);
            if (privatePassword != null) {
                setupLockPreference.setSummary(privatePassword.getType().stringResourceId);
                clearLockPreference.setVisible(true);
                lockAppPreference.setVisible(true);
            } else {
                setupLockPreference.setSummary((CharSequence) null);
                clearLockPreference.setVisible(false);
                lockAppPreference.setChecked(false);
                lockAppPreference.setVisible(false);
            }
        });
    }

    private void observeSyncState() {
        syncViewModel.getSyncing().removeObservers(this);
        syncViewModel.getSyncing().observe(this, (Boolean locked) -> {
            // Syncing and lock state share applyLockState, so the disabled entries come back on
            // whenever either LiveData emits false.
            applyLockState(locked);
            // The summary is rebuilt on each syncing change so it shows the latest sync time.
            updateSyncSummary();
        });

        syncViewModel.getStatusMessage().removeObservers(this);
        syncViewModel.getStatusMessage().observe(this, message -> getPreferenceActivity().showSnackbar(message));

        syncViewModel.getSignInRequired().removeObservers(this);
        // Sign-in requests from the sync code use request code 3, the same code retrySignIn uses.
        syncViewModel.getSignInRequired().observe(this, ignored ->
            startActivityForResult(DriveSync.getGoogleSignInClient().getSignInIntent(), 3));

        syncViewModel.getAccount().removeObservers(this);
        // Account requests carry their own intent, and the result returns under code 20.
        syncViewModel.getAccount().observe(this, request -> startActivityForResult(request.getIntent(), 20));
    }

    private void openReminderSoundSettings(Preference preference) {
        // On Android O and later, the system channel settings for the default reminder channel are
        // opened; a device without that screen only logs the ActivityNotFoundException. Older
        // versions show the app's own ringtone dialog, keyed by this preference.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                ReminderUtils.getDefaultNotificationChannelId());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "", e);
                AppUtils.logEvent("showReminderSoundListPreferenceDialogFragmentCompat", "fatal",
                    e.getMessage());
            }
        } else {
            showDialog(ReminderSoundPreferenceDialogFragment.newInstance(preference.getKey()));
        }
    }

    private void updateTextSizeList() {
        textSizePreference.setValue(WeNoteOptions.INSTANCE.getTextSize().name());
    }

    private void requestStoragePermission() {
        String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Both storage permissions are requested together under code 16.
        // onRequestPermissionsResult starts the backup when the first result is granted.
        requestPermissions(permissions, 16);
    }

    private void showSecretUnlockDialog() {
        AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
            // The entry is hidden before the count is checked, so it disappears even when the
            // count is zero and no dialog opens.
            secretUnlockPreference.setVisible(false);
            if (count > 0) {
                SecretUnlockDialogFragment dialog =
                        SecretUnlockDialogFragment.newInstance(count);
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), "CONFIRM_SECRET_UNLOCK_NOTES_DIALOG_FRAGMENT");
                AppUtils.logActivityEvent(requireActivity(), "ConfirmSecretUnlockNotesDialogFragment");
            }
        });
    }

    private void showSetupPasswordDialog() {
        // Which dialog opens depends on the stored password: showPasswordDialog opens first-time
        // setup for null and change-password otherwise.
        AppUtils.observeOnce(passwordViewModel.getPassword(), this, (Password password) -> {
            showPasswordDialog(password);
        });
    }

    private void showShopDialog() {
        ShopUtils.showShopDialog(getParentFragmentManager(), Shop.Theme);
        AppUtils.logActivityEvent(requireActivity(), "ShopDialogFragment");
    }

    private void syncNow() {
        // Both flags are true here, while the sign-in paths pass false, true and restoreFromDrive
        // passes false, false. Their meaning lies in DriveSync.
        DriveSync.silentSignInThenSyncAsync(syncViewModel, true, true);
    }

    private void showThemeDialog() {
        ArrayList<Theme> arrayAdapterThemes =
                new ArrayList<>(Arrays.asList(Theme.getValuesForArrayAdapter()));

        // checkedItem ends as the index of the first theme in the same family as the current one.
        // For example, with themes [A, B, C] and a current theme in B's family, A is skipped, the
        // loop breaks at B and the index is 1. If no theme matches, it ends at the list size, 3.
        int checkedItem = 0;
        for (Theme theme : arrayAdapterThemes) {
            if (theme.isSameFamily(WeNoteOptions.INSTANCE.getTheme())) {
                break;
            }
            ++checkedItem;
        }

        ThemeDialogFragment dialog = ThemeDialogFragment
            .newInstance(arrayAdapterThemes, checkedItem);
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "THEME_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(requireActivity(), "ThemeDialogFragment");
    }

    private void updateAttachmentQualitySummary() {
        AttachmentQuality value = WeNoteOptions.INSTANCE.getAttachmentQuality();
        attachmentQualityPreference.setSummary(value.stringResourceId);
    }

    private void updateAutoBackupSwitch() {
        // Like updateAutoSyncSwitch, this only unchecks the switch: missing either storage
        // permission turns auto backup off.
        if (!BackupUtils.hasReadStoragePermission() || !BackupUtils.hasWriteStoragePermission()) {
            autoBackupPreference.setChecked(false);
        }
    }

    @Override
    public void onClearLockConfirmed() {
        // Runs after the clear-lock dialog is confirmed. It removes the password data the same way
        // showClearPasswordDialog does when there is nothing to confirm.
        PasswordRepository.INSTANCE.deleteAllData();
        AppUtils.logEvent(TAG, "clearPassword", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed while paused and added again in onResume, so
        // onSharedPreferenceChanged runs only while the screen is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logActivityEvent(requireActivity(), "PreferenceFragment");
    }

    @Override
    public void logOut() {
        // After sign-out completes, the account summary is refreshed and auto sync is switched
        // off. The completion listener is tied to the host activity.
        DriveSync.getGoogleSignInClient().signOut()
            .addOnCompleteListener(requireActivity(), (OnCompleteListener<Void>) task -> {
                updateGoogleAccountSummary();
                autoSyncPreference.setChecked(false);
            });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        // PreferenceFragmentCompat calls this during super.onCreate, so the preference screen
        // already exists when onCreate looks entries up.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All lookups follow super.onCreate, which has inflated the XML. A key missing from the
        // XML leaves its field null, and the listener setup below would then throw.
        PreferenceGroup preferenceScreen = getPreferenceScreen();
        autoSyncPreference = (SwitchPreferenceCompat) preferenceScreen.findPreference(AUTO_SYNC_KEY);
        googleDrivePreference = preferenceScreen.findPreference("_GOOGLE_DRIVE_ACCOUNT");
        tapToSyncPreference = preferenceScreen.findPreference("_TAP_TO_SYNC");
        themePreference = preferenceScreen.findPreference("_THEME");
        textSizePreference = (ListPreference) preferenceScreen.findPreference("_TEXT_SIZE");
        fontTypePreference = (ListPreference) preferenceScreen.findPreference("_FONT_TYPE");
        cardDisplayPreference = (ListPreference) preferenceScreen.findPreference("_CARD_DISPLAY");
        firstDayOfWeekPreference = (ListPreference) preferenceScreen.findPreference("_FIRST_DAY_OF_WEEK");
        reminderSoundPreference = preferenceScreen.findPreference("REMINDER_SOUND");
        setupLockPreference = preferenceScreen.findPreference("_SETUP_LOCK");
        clearLockPreference = preferenceScreen.findPreference("_CLEAR_LOCK");
        lockAppPreference = (CheckBoxPreference) preferenceScreen.findPreference("LOCK_WENOTE_APP");
        scrollCalendarPreference =
                (CheckBoxPreference) preferenceScreen.findPreference("SCROLL_CALENDAR_TO_VIEW_REMINDERS");
        secretUnlockPreference = preferenceScreen.findPreference("_SECRET_UNLOCK_NOTES");
        attachmentQualityPreference = preferenceScreen.findPreference("_ATTACHMENT_QUALITY");
        backupPreference = preferenceScreen.findPreference("_BACKUP");
        autoBackupPreference = (SwitchPreferenceCompat) preferenceScreen.findPreference(AUTO_BACKUP_KEY);
        ratePreference = preferenceScreen.findPreference("_RATE_APP");
        translationsPreference = preferenceScreen.findPreference("_TRANSLATIONS");
        facebookPreference = preferenceScreen.findPreference("_FACEBOOK_PAGE");
        sharePreference = preferenceScreen.findPreference("_SHARE_APP");
        trelloPreference = preferenceScreen.findPreference("_TRELLO_BOARD");
        privacyPolicyPreference = preferenceScreen.findPreference("_PRIVACY_POLICY");
        versionPreference = preferenceScreen.findPreference("_VERSION");

        // These list values are written before onResume registers the change listener, so the
        // writes do not trigger onSharedPreferenceChanged.
        updateTextSizeList();
        updateFontTypeList();
        updateCardDisplayList();
        updateFirstDayOfWeekList();

        googleDrivePreference.setOnPreferenceClickListener((Preference preference) -> {
            signInToGoogleDrive();
            return true;
        });

        tapToSyncPreference.setOnPreferenceClickListener((Preference preference) -> {
            syncNow();
            return true;
        });

        themePreference.setOnPreferenceClickListener((Preference preference) -> {
            showThemeDialog();
            return true;
        });

        setupLockPreference.setOnPreferenceClickListener((Preference preference) -> {
            showSetupPasswordDialog();
            return true;
        });

        clearLockPreference.setOnPreferenceClickListener((Preference preference) -> {
            showClearPasswordDialog();
            return true;
        });

        attachmentQualityPreference.setOnPreferenceClickListener((Preference preference) -> {
            showAttachmentQualityDialog();
            return true;
        });

        secretUnlockPreference.setOnPreferenceClickListener((Preference preference) -> {
            showSecretUnlockDialog();
            return true;
        });

        backupPreference.setOnPreferenceClickListener((Preference preference) -> {
            requestBackupPermission();
            return true;
        });

        ratePreference.setOnPreferenceClickListener((Preference preference) -> {
            AppUtils.openPlayStore(requireActivity());
            AppUtils.logEvent(TAG, "launch", "rate_app");
            return true;
        });

        translationsPreference.setOnPreferenceClickListener((Preference preference) -> {
            AppUtils.openTranslations(requireActivity());
            AppUtils.logEvent(TAG, "launch", "translations");
            return true;
        });

        facebookPreference.setOnPreferenceClickListener((Preference preference) -> {
            AppUtils.openFacebookPage(requireActivity());
            AppUtils.logEvent(TAG, "launch", "facebook");
            return true;
        });

        sharePreference.setOnPreferenceClickListener((Preference preference) -> {
            ShareHelper.shareApp(getActivity());
            AppUtils.logEvent(TAG, "share_app", null);
            return true;
        });

        trelloPreference.setOnPreferenceClickListener((Preference preference) -> {
            AppUtils.openTrello(requireActivity());
            AppUtils.logEvent(TAG, "launch", "trello_board");
            return true;
        });

        privacyPolicyPreference.setOnPreferenceClickListener((Preference preference) -> {
            AppUtils.openPrivacyPolicy(requireActivity());
            AppUtils.logEvent(TAG, "launch", "privacy_policy");
            return true;
        });

        versionPreference.setOnPreferenceClickListener((Preference preference) -> {
            return onVersionClicked();
        });

        versionPreference.setSummary("1.65");

        updateGoogleAccountSummary();
        updateAutoSyncSwitch();
        updateSyncSummary();
        updateThemeSummary();
        updateReminderSoundSummary();
        updateAttachmentQualitySummary();
        updateAutoBackupSwitch();
        updateCalendarScrollSummary();

        // The setup entry stays disabled and the clear entry hidden until the password observer
        // registered below reports the real state. The secret unlock entry stays hidden until
        // onVersionClicked reveals it.
        setupLockPreference.setEnabled(false);
        clearLockPreference.setVisible(false);
        secretUnlockPreference.setVisible(false);

        // Both view models come from the activity's provider, so their state is shared with the
        // host activity.
        syncViewModel = ViewModelProviders.of(requireActivity()).get(SyncViewModel.class);
        passwordViewModel = ViewModelProviders.of(requireActivity()).get(PasswordViewModel.class);
        observeSyncState();
        observePasswordState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This check sits outside the else-if chain below. Turning auto sync on without an account
        // starts sign-in, and DriveSync.autoSyncIfPossible runs for either value.
        if (AUTO_SYNC_KEY.equals(key)) {
            boolean autoSync = sharedPreferences.getBoolean(AUTO_SYNC_KEY, false);
            setAutoSync(autoSync);
            DriveSync.autoSyncIfPossible();
        }

        // Backup work is rescheduled after every change of the switch, whether it was turned on or
        // off.
        if (AUTO_BACKUP_KEY.equals(key)) {
            boolean autoBackup = sharedPreferences.getBoolean(AUTO_BACKUP_KEY, false);
            setAutoBackup(autoBackup);
            BackupUtils.scheduleBackupWork();
        } else if ("FULLSCREEN_CALENDAR".equals(key)) {
            updateCalendarScrollSummary();
            requireActivity().setResult(5);
        } else if ("SCROLL_CALENDAR_TO_VIEW_REMINDERS".equals(key)) {
            requireActivity().setResult(5);
        } else if ("_TEXT_SIZE".equals(key)) {
            // The list stores enum names, so valueOf turns the value back into TextSize. The old
            // value is read before saving so the comparison sees the previous setting.
            TextSize value = TextSize.valueOf(textSizePreference.getValue());
            TextSize currentValue = WeNoteOptions.INSTANCE.getTextSize();
            WeNoteOptions.INSTANCE.setTextSize(value);
            if (value != currentValue) {
                requireActivity().setResult(5);
            }
        } else if ("_FONT_TYPE".equals(key)) {
            FontType value = FontType.valueOf(fontTypePreference.getValue());
            FontType currentValue = WeNoteOptions.INSTANCE.getFontType();
            WeNoteOptions.INSTANCE.setFontType(value);
            if (value != currentValue) {
                requireActivity().setResult(5);
            }
        } else if ("_CARD_DISPLAY".equals(key)) {
            CardDisplay value = CardDisplay.valueOf(cardDisplayPreference.getValue());
            CardDisplay currentValue = WeNoteOptions.INSTANCE.getCardDisplay();
            WeNoteOptions.INSTANCE.setCardDisplay(value);
            if (value != currentValue) {
                requireActivity().setResult(5);
            }
        } else if ("_FIRST_DAY_OF_WEEK".equals(key)) {
            FirstDayOfWeek value = FirstDayOfWeek.valueOf(firstDayOfWeekPreference.getValue());
            // First day of week is saved without setting an activity result.
            WeNoteOptions.INSTANCE.setFirstDayOfWeek(value);
        } else if ("_24_HOUR_CLOCK".equals(key)) {
            // The 24-hour setting only re-renders the sync summary.
            updateSyncSummary();
        }
    }

    @Override
    public void onSecretUnlockConfirmed() {
        // The entry is hidden again before PasswordHelper unlocks all notes through the shared
        // PasswordViewModel.
        secretUnlockPreference.setVisible(false);
        PasswordHelper.unlockAllNotes(passwordViewModel);
        AppUtils.logEvent(TAG, "onConfirmSecretUnlockNotes", null);
    }

    private void setAutoBackup(boolean autoBackup) {
        // Below Jelly Bean no permission checks run, and the switch keeps whatever was chosen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        // Turning auto backup off needs nothing here. Turning it on while both permissions are
        // held checks the backup directory and reverts the switch if that check fails.
        if (autoBackup) {
            if (BackupUtils.hasWriteStoragePermission() && BackupUtils.hasReadStoragePermission()) {
                if (!BackupUtils.isBackupDirectoryAvailable()) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.setChecked(false);
                } else if (!AppUtils.createParentDirs(BackupUtils.getBackupDirectory())) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.setChecked(false);
                }
            } else {
                // Without permissions, either a rationale dialog with code 24 appears or
                // BackupUtils makes its own request. onConfirmed and onDialogDismissed map code 24
                // to that same request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(0,
                        R.string.get_write_external_storage_permission_rationale_backup,
                        android.R.string.yes, 0, 24);
                    dialog.setTargetFragment(this, 0);
                    dialog.show(getParentFragmentManager(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
                } else {
                    BackupUtils.requestStoragePermission(this);
                }
            }
        }
    }

    private void setAutoSync(boolean ischecked) {
        // Only turning auto sync on needs action. Without a signed-in account, signInToGoogleDrive
        // starts the sign-in flow.
        if (ischecked) {
            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if (googleAccount == null) {
                signInToGoogleDrive();
            }
        }
    }

    private void applyLockState(boolean locked) {
        // While an operation runs, the activity's progress indicator is shown and the entries that
        // start sync, sign-in, lock changes or backup are disabled. The other branch re-enables
        // each of them.
        if (locked) {
            getPreferenceActivity().setProgressVisible(true);
            autoSyncPreference.setEnabled(false);
            googleDrivePreference.setEnabled(false);
            tapToSyncPreference.setEnabled(false);
            setupLockPreference.setEnabled(false);
            clearLockPreference.setEnabled(false);
            secretUnlockPreference.setEnabled(false);
            backupPreference.setEnabled(false);
        } else {
            getPreferenceActivity().setProgressVisible(false);
            autoSyncPreference.setEnabled(true);
            googleDrivePreference.setEnabled(true);
            tapToSyncPreference.setEnabled(true);
            setupLockPreference.setEnabled(true);
            clearLockPreference.setEnabled(true);
            secretUnlockPreference.setEnabled(true);
            backupPreference.setEnabled(true);
        }
    }

    private void retrySignIn(Intent data) {
        // Starts a new sign-in under code 3, whose success path also runs a sync.
        startActivityForResult(DriveSync.getGoogleSignInClient().getSignInIntent(), 3);
    }

    private void restoreFromDrive(Intent data) {
        // Runs the sync with both flags false once an account request succeeds.
        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, false);
    }

    @Override
    public void onConfirmed(int requestCode) {
        // Code 23 comes from the requestBackupPermission rationale dialog and code 24 from the
        // setAutoBackup one, and each leads to a different permission request.
        if (23 == requestCode) {
            requestStoragePermission();
        } else if (24 == requestCode) {
            BackupUtils.requestStoragePermission(this);
        }
    }

    private void onSignInFailed(Intent data) {
        // A failed sign-in reverts the auto sync switch, which may have been turned on before
        // sign-in started.
        autoSyncPreference.setChecked(false);
        getPreferenceActivity().showSnackbarResource(R.string.unable_log_in_to_google_drive);
    }

    private void showDialog(androidx.preference.PreferenceDialogFragmentCompat dialog) {
        // Targeting this fragment lets the preference dialog find its preference through the
        // target.
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only codes 15 and 16 are handled here; code 16 comes from requestStoragePermission.
        if ((requestCode != 15) && (requestCode != 16)) {
            return;
        }

        // Only the first grant result is checked, which for code 16 is the write permission,
        // listed first. When shouldShowRequestPermissionRationale is false for write access, a
        // snackbar offers the app settings, or a toast appears if the host is not
        // PreferenceFragmentActivity.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Activity activity = requireActivity();
                if (activity instanceof PreferenceFragmentActivity) {
                    ((PreferenceFragmentActivity) activity)
                        .showSnackbarWithAction(
                            getString(R.string.grant_storage_permission_to_backup),
                            R.string.permissions,
                            v -> AppUtils.openAppSettings(activity)
                        );
                } else {
                    AppUtils.showShortToastRes(
                        R.string.backup_failed_because_no_external_storage_permission);
                }
            }
            // A denied code 15 request also turns auto backup off.
            if (requestCode == 15) {
                autoBackupPreference.setChecked(false);
            }
            return;
        }

        switch (requestCode) {
            case 15:
                AppUtils.requireTrue(true);
                // A granted code 15 request gets the same directory checks as setAutoBackup, and
                // the switch is reverted if they fail.
                if (!BackupUtils.isBackupDirectoryAvailable()) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.setChecked(false);
                } else if (!AppUtils.createParentDirs(BackupUtils.getBackupDirectory())) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.setChecked(false);
                }
                break;
            case 16:
                // A granted code 16 request starts the backup and turns the auto backup switch on.
                startBackup();
                autoBackupPreference.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from signInToGoogleDrive, code 3 from sign-in requests and retrySignIn, and
        // code 20 from account requests. All other codes go to the superclass.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    onSignInSuccess(data);
                    autoSyncPreference.setChecked(true);

                    if (0 >= WeNoteOptions.getLastSyncTimestamp()) {
                        // Sync right away if there has been no sync yet.
                        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, true);
                    }
                } else {
                    onSignInFailed(data);
                }
                break;
            case 20:
                if (resultCode == Activity.RESULT_OK) {
                    restoreFromDrive(data);
                } else {
                    // Any result other than OK for an account request starts sign-in again under
                    // code 3.
                    retrySignIn(data);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    onSignInSuccess(data);
                    // Unlike code 2, a successful code 3 always syncs after sign-in.
                    autoSyncPreference.setChecked(true);
                    DriveSync.silentSignInThenSyncAsync(syncViewModel, false, true);
                } else {
                    onSignInFailed(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onPasswordResult(int result, Note putativelyDeletedNote) {
        // Result 11 matches the code passed to PasswordHelper.showPasswordDialog and opens setup
        // with no old password. Any other result fails AppUtils.requireTrue.
        switch (result) {
            case 11:
                showPasswordDialog((Password) null);
                break;
            default:
                AppUtils.requireTrue(false);
                break;
        }
    }

    @Override
    public void onAttachmentQualityChanged(AttachmentQuality quality) {
        // The choice is saved first so that updateAttachmentQualitySummary reads the new value.
        WeNoteOptions.INSTANCE.setAttachmentQuality(quality);
        updateAttachmentQualitySummary();
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference preference) {
        // Returning true tells PreferenceFragmentCompat that the reminder sound dialog was handled
        // here. Returning false for other keys leaves those dialogs to the default handling.
        if ("REMINDER_SOUND".equals(preference.getKey())) {
            openReminderSoundSettings(preference);
            return true;
        }
        return false;
    }

    @Override
    public void onThemeSelected(Theme theme) {
        // Premium themes need the Theme feature unlocked; otherwise the shop opens and nothing is
        // saved. The activity is recreated only when the theme actually changes, so picking the
        // current one just refreshes the summary.
        if (theme.premium && !ShopUtils.isUnlocked(Feature.Theme)) {
            showShopDialog();
        } else {
            Theme currentTheme = WeNoteOptions.INSTANCE.getTheme();
            WeNoteOptions.INSTANCE.setTheme(theme);
            updateThemeSummary();
            if (theme != currentTheme) {
                requireActivity().recreate();
            }
        }
    }

    private void showPasswordDialog(Password oldPassword) {
        // A null password opens first-time setup with no note. An existing password opens the
        // change-password flow, whose result returns to onPasswordResult with code 11.
        if (oldPassword == null) {
            SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(requireActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(oldPassword, InputPasswordDialogType.ChangePassword,
                null, this, 11,
                requireActivity());
        }
    }

    private void onSignInSuccess(Intent data) {
        updateGoogleAccountSummary();
    }

    @Override
    public void onDialogDismissed(int requestCode) {
        // Dismissing a rationale dialog requests the permission just as confirming it does.
        if (23 == requestCode) {
            requestStoragePermission();
        } else if (24 == requestCode) {
            BackupUtils.requestStoragePermission(this);
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    @Override
    public void onPasswordCancelled() {
        // After a password dialog is cancelled, this fragment is registered again with
        // PasswordListenerRegistry.
        PasswordListenerRegistry.register(this);
    }
}
