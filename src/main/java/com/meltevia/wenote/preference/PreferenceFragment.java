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

public class PreferenceFragment extends PreferenceFragmentCompat
        implements PreferenceFragmentCompat.b_2, SharedPreferences.OnSharedPreferenceChangeListener,
        LogOutListener, InputPasswordListener, ClearLockListener, SecretUnlockListener,
        AttachmentQualityListener, NoteDialogListener,
        ThemeListener {

    private static final String TAG = "PreferenceFragment";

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
     * Volatile because it is written both by the tap handler and by the delayed reset posted from
     * it.
     */
    private volatile int secretClickCount = 0;

    private void updateAutoSyncSwitch() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(d());
        // Only passes false to autoSyncPreference.f, and only without an account. It never passes
        // true.
        if (googleAccount == null) {
            autoSyncPreference.f(false);
        }
    }

    private void updateGoogleAccountSummary() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(d());
        if (googleAccount != null) {
            googleDrivePreference.a(googleAccount.getDisplayName());
        } else {
            googleDrivePreference.f(R.string.preference_not_log_in);
        }
    }

    private void updateReminderSoundSummary() {
        // From Android O on, the sound is picked in the notification channel settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reminderSoundPreference.a((CharSequence) null);
        } else {
            reminderSoundPreference.a(ReminderSoundPreferenceDialogFragment.getRingtoneTitle());
        }
    }

    private void updateCalendarScrollSummary() {
        // The checkbox gets the inverse of the fullscreen setting. This method runs again whenever
        // FULLSCREEN_CALENDAR changes.
        if (WeNoteOptions.isFullscreenCalendar()) {
            scrollCalendarPreference.e(false);
        } else {
            scrollCalendarPreference.e(true);
        }
    }

    private void updateSyncSummary() {
        long timestamp = WeNoteOptions.getLastSyncTimestamp();
        // Zero or a negative value clears the summary, so only a positive timestamp produces a
        // synced_template text.
        if (timestamp <= 0) {
            tapToSyncPreference.a((CharSequence) null);
        } else {
            CharSequence relativeTime = AppUtils.formatRelativeTime(timestamp, true, false,
                false);
            CharSequence summary = a(R.string.synced_template, relativeTime);
            tapToSyncPreference.a(summary);
        }
    }

    private void updateThemeSummary() {
        Theme theme = WeNoteOptions.INSTANCE.getTheme();
        themePreference.f(theme.stringResourceId);
    }

    // Twenty quick taps on the version reveal the secret unlock option; the count resets
    // when no further tap follows within 1024 ms.
    private boolean onVersionClicked() {
        if (secretUnlockPreference.v()) {
            return true;
        }
        if (secretClickCount >= 20) {
            return true;
        }
        ++secretClickCount;
        // Each tap schedules its own reset, and only the reset of the latest tap still sees a
        // matching count. For taps at 0 ms and 500 ms, the first reset runs at 1024 ms, sees count
        // 2 against snapshot 1 and does nothing; the second runs at 1524 ms and clears the count
        // if no tap came in between.
        final int snapshot = secretClickCount;
        // A Handler built without a Looper binds to the calling thread's looper, so the reset runs
        // on the same thread as the taps.
        Handler handler = new Handler();
        handler.postDelayed(
            () -> {
                if (snapshot == secretClickCount) {
                    secretClickCount = 0;
                }
            },
            1024
        );
        if (secretClickCount == 20) {
            // Raising the count from 20 to 21 makes the check above turn away every later tap, and
            // the pending reset for snapshot 20 no longer matches. The trash check therefore runs
            // at most once per fragment instance.
            secretClickCount += 1;
            // The rest runs only when the trash count is above zero. With an empty trash the
            // twenty taps are used up with no effect, because the count stays at 21.
            AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
                if (count > 0) {
                    secretUnlockPreference.e(true);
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
     * The availability check runs before directory creation. Either failure shows backup_failed
     * and starts no activity.
     */
    private void startBackup() {
        if (!BackupUtils.isBackupDirectoryAvailable()) {
            AppUtils.showShortToastRes(R.string.backup_failed);
        } else if (!AppUtils.createDirs(BackupUtils.getBackupDirectory())) {
            AppUtils.showShortToastRes(R.string.backup_failed);
        } else {
            Intent intent = new Intent(d(), BackupFragmentActivity.class);
            a(intent);
        }
    }

    private void showAttachmentQualityDialog() {
        AttachmentQualityDialog dialog = AttachmentQualityDialog.newInstance();
        dialog.a(this, 0);
        dialog.a(aa(), "ATTACHMENT_QUALITY_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(P(), "AttachmentQualityDialogFragment");
    }

    /**
     * Below Jelly Bean the backup starts without any permission check, since READ_EXTERNAL_STORAGE
     * only exists from that level on.
     */
    private void requestBackupPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (BackupUtils.hasWriteStoragePermission() && BackupUtils.hasReadStoragePermission()) {
                startBackup();
            } else {
                if (c(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || c(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Request code 23 comes back through onDialogPositive or onDialogNeutral,
                    // which both call requestStoragePermission.
                    GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(0,
                        R.string.get_write_external_storage_permission_rationale_backup,
                        android.R.string.yes, 0, 23);
                    dialog.a(this, 0);
                    dialog.a(aa(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
                    return;
                }

                requestStoragePermission();
            }
        } else {
            startBackup();
        }
    }

    /**
     * A confirmation dialog, given the trash count, is shown only when the trash holds notes.
     * Otherwise the PasswordRepository data is deleted right away.
     */
    private void showClearPasswordDialog() {
        AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
            if (count > 0) {
                ClearLockDialogFragment dialog = ClearLockDialogFragment.newInstance(count);
                dialog.a(this, 0);
                dialog.a(aa(), "CONFIRM_CLEAR_PASSWORD_DIALOG_FRAGMENT");
                AppUtils.logActivityEvent(P(), "ConfirmClearPasswordDialogFragment");
            } else {
                PasswordRepository.INSTANCE.deleteAllData();
                AppUtils.logEvent(TAG, "clearPassword", null);
            }
        });
    }

    private PreferenceFragmentActivity getPreferenceActivity() {
        return (PreferenceFragmentActivity) P();
    }

    /**
     * The same tap signs in or logs out: with an account on record it asks to confirm logging out,
     * otherwise it starts the sign-in intent.
     */
    private void signInToGoogleDrive() {
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(d());
        if (googleAccount != null) {
            LogOutDialogFragment dialog = LogOutDialogFragment.newInstance(googleAccount.getDisplayName());
            dialog.a(this, 0);
            dialog.a(aa(), "PREFERENCE_CONFIRM_LOG_OUT_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(P(), "PreferenceConfirmLogOutDialogFragment");
        } else {
            // Code 2 must match the case in onActivityResult that reads the sign-in result.
            startActivityForResult(DriveSync.getGoogleSignInClient().i(), 2);
        }
    }

    private void updateCardDisplayList() {
        cardDisplayPreference.e(WeNoteOptions.INSTANCE.getCardDisplay().name());
    }

    private void updateFirstDayOfWeekList() {
        firstDayOfWeekPreference.e(WeNoteOptions.INSTANCE.getFirstDayOfWeek().name());
    }

    private void updateFontTypeList() {
        fontTypePreference.e(WeNoteOptions.INSTANCE.getFontType().name());
    }

    private void observePasswordState() {
        passwordViewModel.getLocked().a(this);
        passwordViewModel.getLocked().a(this, (Boolean lock) -> {
            applyLockState(lock);
            if (!lock) {
                getPreferenceActivity().showSnackbarResource(R.string.secret_unlock_notes_success);
            }
        });

        passwordViewModel.getPassword().a(this);
        // Both branches pass true to setupLockPreference.d, undoing the false given in c(Bundle).
        passwordViewModel.getPassword().a(this, (Password privatePassword) -> {
            setupLockPreference.d(true);
            if (privatePassword != null) {
                setupLockPreference.f(privatePassword.getType().stringResourceId);
                clearLockPreference.e(true);
                lockAppPreference.e(true);
            } else {
                setupLockPreference.a((CharSequence) null);
                clearLockPreference.e(false);
                lockAppPreference.f(false);
                lockAppPreference.e(false);
            }
        });
    }

    private void observeSyncState() {
        syncViewModel.getSignInRequired().a(this);
        syncViewModel.getSignInRequired().a(this, (Boolean locked) -> {
            applyLockState(locked);
            updateSyncSummary();
        });

        syncViewModel.getStatusMessage().a(this);
        syncViewModel.getStatusMessage().a(this, message -> getPreferenceActivity().showSnackbar(message));

        syncViewModel.getSyncing().a(this);
        // Codes 3 and 20 started from these observers are matched by the cases in
        // onActivityResult, so the numbers must change together.
        syncViewModel.getSyncing().a(this, ignored ->
            startActivityForResult(DriveSync.getGoogleSignInClient().i(), 3));

        syncViewModel.getAccount().a(this);
        syncViewModel.getAccount().a(this, request -> startActivityForResult(request.a(), 20));
    }

    private void openReminderSoundSettings(Preference preference) {
        // From Android O the channel settings screen opens instead of the dialog. If no activity
        // handles that intent, the error is only logged and the user sees nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, d().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID,
                ReminderUtils.getDefaultNotificationChannelId());
            try {
                a(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "", e);
                AppUtils.logEvent("showReminderSoundListPreferenceDialogFragmentCompat", "fatal",
                    e.getMessage());
            }
        } else {
            showDialog(ReminderSoundPreferenceDialogFragment.newInstance(preference.g()));
        }
    }

    private void updateTextSizeList() {
        textSizePreference.e(WeNoteOptions.INSTANCE.getTextSize().name());
    }

    /**
     * The request code 16 ties this request to the startBackup branch of
     * onRequestPermissionsResult. WRITE must stay first in the array, because only grantResults[0]
     * is checked.
     */
    private void requestStoragePermission() {
        String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        a(permissions, 16);
    }

    private void showSecretUnlockDialog() {
        // secretUnlockPreference.e(false) runs for any count. The dialog follows only when the
        // count is above zero.
        AppUtils.observeOnce(NoteRepository2.INSTANCE.observeTrashCount(), this, (Integer count) -> {
            secretUnlockPreference.e(false);
            if (count > 0) {
                SecretUnlockDialogFragment dialog =
                        SecretUnlockDialogFragment.newInstance(count);
                dialog.a(this, 0);
                dialog.a(aa(), "CONFIRM_SECRET_UNLOCK_NOTES_DIALOG_FRAGMENT");
                AppUtils.logActivityEvent(P(), "ConfirmSecretUnlockNotesDialogFragment");
            }
        });
    }

    private void showSetupPasswordDialog() {
        AppUtils.observeOnce(passwordViewModel.getPassword(), this, (Password password) -> {
            showPasswordDialog(password);
        });
    }

    private void showShopDialog() {
        ShopUtils.showShopDialog(aa(), Shop.Theme);
        AppUtils.logActivityEvent(P(), "ShopDialogFragment");
    }

    private void syncNow() {
        DriveSync.silentSignInThenSyncAsync(syncViewModel, true, true);
    }

    private void showThemeDialog() {
        ArrayList<Theme> arrayAdapterThemes =
                new ArrayList<>(Arrays.asList(Theme.getValuesForArrayAdapter()));

        int checkedItem = 0;
        // checkedItem becomes the index of the first theme in the same family as the current one.
        // If none matches it ends equal to the list size: with five themes and no match it is 5,
        // one past the last entry.
        for (Theme theme : arrayAdapterThemes) {
            if (theme.isSameFamily(WeNoteOptions.INSTANCE.getTheme())) {
                break;
            }
            ++checkedItem;
        }

        ThemeDialogFragment dialog = ThemeDialogFragment
            .newInstance(arrayAdapterThemes, checkedItem);
        dialog.a(this, 0);
        dialog.a(aa(), "THEME_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(P(), "ThemeDialogFragment");
    }

    private void updateAttachmentQualitySummary() {
        AttachmentQuality value = WeNoteOptions.INSTANCE.getAttachmentQuality();
        attachmentQualityPreference.f(value.stringResourceId);
    }

    private void updateAutoBackupSwitch() {
        // Either missing permission is enough to pass false to autoBackupPreference.f.
        if (!BackupUtils.hasReadStoragePermission() || !BackupUtils.hasWriteStoragePermission()) {
            autoBackupPreference.f(false);
        }
    }

    @Override
    public void onClearLockConfirmed() {
        PasswordRepository.INSTANCE.deleteAllData();
        AppUtils.logEvent(TAG, "clearPassword", null);
    }

    @Override
    public void Ga() {
        super.Ga();
        // Must stay paired with the registration in Ha, or change callbacks would keep arriving
        // after Ga.
        bb().l().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void Ha() {
        super.Ha();
        bb().l().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void Ia() {
        super.Ia();
        AppUtils.logActivityEvent(P(), "PreferenceFragment");
    }

    @Override
    public void logOut() {
        DriveSync.getGoogleSignInClient().j()
            .a(P(), (b.d.a.a.e.d_2<Void>) task -> {
                updateGoogleAccountSummary();
                autoSyncPreference.f(false);
            });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        j(R.xml.preferences);
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        PreferenceGroup preferenceScreen = bb();
        autoSyncPreference = (SwitchPreferenceCompat) preferenceScreen.c(AUTO_SYNC_KEY);
        googleDrivePreference = preferenceScreen.c("_GOOGLE_DRIVE_ACCOUNT");
        tapToSyncPreference = preferenceScreen.c("_TAP_TO_SYNC");
        themePreference = preferenceScreen.c("_THEME");
        textSizePreference = (ListPreference) preferenceScreen.c("_TEXT_SIZE");
        fontTypePreference = (ListPreference) preferenceScreen.c("_FONT_TYPE");
        cardDisplayPreference = (ListPreference) preferenceScreen.c("_CARD_DISPLAY");
        firstDayOfWeekPreference = (ListPreference) preferenceScreen.c("_FIRST_DAY_OF_WEEK");
        reminderSoundPreference = preferenceScreen.c("REMINDER_SOUND");
        setupLockPreference = preferenceScreen.c("_SETUP_LOCK");
        clearLockPreference = preferenceScreen.c("_CLEAR_LOCK");
        lockAppPreference = (CheckBoxPreference) preferenceScreen.c("LOCK_WENOTE_APP");
        scrollCalendarPreference =
                (CheckBoxPreference) preferenceScreen.c("SCROLL_CALENDAR_TO_VIEW_REMINDERS");
        secretUnlockPreference = preferenceScreen.c("_SECRET_UNLOCK_NOTES");
        attachmentQualityPreference = preferenceScreen.c("_ATTACHMENT_QUALITY");
        backupPreference = preferenceScreen.c("_BACKUP");
        autoBackupPreference = (SwitchPreferenceCompat) preferenceScreen.c(AUTO_BACKUP_KEY);
        ratePreference = preferenceScreen.c("_RATE_APP");
        translationsPreference = preferenceScreen.c("_TRANSLATIONS");
        facebookPreference = preferenceScreen.c("_FACEBOOK_PAGE");
        sharePreference = preferenceScreen.c("_SHARE_APP");
        trelloPreference = preferenceScreen.c("_TRELLO_BOARD");
        privacyPolicyPreference = preferenceScreen.c("_PRIVACY_POLICY");
        versionPreference = preferenceScreen.c("_VERSION");

        updateTextSizeList();
        updateFontTypeList();
        updateCardDisplayList();
        updateFirstDayOfWeekList();

        googleDrivePreference.a((Preference preference) -> {
            signInToGoogleDrive();
            return true;
        });

        tapToSyncPreference.a((Preference preference) -> {
            syncNow();
            return true;
        });

        themePreference.a((Preference preference) -> {
            showThemeDialog();
            return true;
        });

        setupLockPreference.a((Preference preference) -> {
            showSetupPasswordDialog();
            return true;
        });

        clearLockPreference.a((Preference preference) -> {
            showClearPasswordDialog();
            return true;
        });

        attachmentQualityPreference.a((Preference preference) -> {
            showAttachmentQualityDialog();
            return true;
        });

        secretUnlockPreference.a((Preference preference) -> {
            showSecretUnlockDialog();
            return true;
        });

        backupPreference.a((Preference preference) -> {
            requestBackupPermission();
            return true;
        });

        ratePreference.a((Preference preference) -> {
            AppUtils.openPlayStore(P());
            AppUtils.logEvent(TAG, "launch", "rate_app");
            return true;
        });

        translationsPreference.a((Preference preference) -> {
            AppUtils.openTranslations(P());
            AppUtils.logEvent(TAG, "launch", "translations");
            return true;
        });

        facebookPreference.a((Preference preference) -> {
            AppUtils.openFacebookPage(P());
            AppUtils.logEvent(TAG, "launch", "facebook");
            return true;
        });

        sharePreference.a((Preference preference) -> {
            ShareHelper.shareApp(d());
            AppUtils.logEvent(TAG, "share_app", null);
            return true;
        });

        trelloPreference.a((Preference preference) -> {
            AppUtils.openTrello(P());
            AppUtils.logEvent(TAG, "launch", "trello_board");
            return true;
        });

        privacyPolicyPreference.a((Preference preference) -> {
            AppUtils.openPrivacyPolicy(P());
            AppUtils.logEvent(TAG, "launch", "privacy_policy");
            return true;
        });

        versionPreference.a((Preference preference) -> {
            return onVersionClicked();
        });

        versionPreference.a("1.65");

        updateGoogleAccountSummary();
        updateAutoSyncSwitch();
        updateSyncSummary();
        updateThemeSummary();
        updateReminderSoundSummary();
        updateAttachmentQualitySummary();
        updateAutoBackupSwitch();
        updateCalendarScrollSummary();

        // These initial values apply until the password and sync observers set below deliver their
        // first values. The password observer then passes true to setupLockPreference.d.
        setupLockPreference.d(false);
        clearLockPreference.e(false);
        secretUnlockPreference.e(false);

        // Both view models are keyed to P(), so any other user of the same owner gets the same
        // instances. They must exist before the observe* calls that dereference them.
        syncViewModel = ViewModelProviders.of(P()).get(SyncViewModel.class);
        passwordViewModel = ViewModelProviders.of(P()).get(PasswordViewModel.class);
        observeSyncState();
        observePasswordState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // This check is a separate if, not part of the chain below. Since the keys differ, at most
        // one branch still runs.
        if (AUTO_SYNC_KEY.equals(key)) {
            boolean autoSync = sharedPreferences.getBoolean(AUTO_SYNC_KEY, false);
            setAutoSync(autoSync);
        }

        if (AUTO_BACKUP_KEY.equals(key)) {
            boolean autoBackup = sharedPreferences.getBoolean(AUTO_BACKUP_KEY, false);
            setAutoBackup(autoBackup);
        } else if ("FULLSCREEN_CALENDAR".equals(key)) {
            updateCalendarScrollSummary();
            P().setResult(5);
        } else if ("SCROLL_CALENDAR_TO_VIEW_REMINDERS".equals(key)) {
            P().setResult(5);
        } else if ("_TEXT_SIZE".equals(key)) {
            // valueOf throws IllegalArgumentException unless the stored value is exactly an enum
            // constant name. The update*List methods write name(), so the list entry values must
            // be enum names as well.
            TextSize value = TextSize.valueOf(textSizePreference.O());
            TextSize currentValue = WeNoteOptions.INSTANCE.getTextSize();
            WeNoteOptions.INSTANCE.setTextSize(value);
            // setResult(5) is called only when the value really changed. Re-selecting the current
            // entry leaves the result untouched.
            if (value != currentValue) {
                P().setResult(5);
            }
        } else if ("_FONT_TYPE".equals(key)) {
            FontType value = FontType.valueOf(fontTypePreference.O());
            FontType currentValue = WeNoteOptions.INSTANCE.getFontType();
            WeNoteOptions.INSTANCE.setFontType(value);
            if (value != currentValue) {
                P().setResult(5);
            }
        } else if ("_CARD_DISPLAY".equals(key)) {
            CardDisplay value = CardDisplay.valueOf(cardDisplayPreference.O());
            CardDisplay currentValue = WeNoteOptions.INSTANCE.getCardDisplay();
            WeNoteOptions.INSTANCE.setCardDisplay(value);
            if (value != currentValue) {
                P().setResult(5);
            }
        } else if ("_FIRST_DAY_OF_WEEK".equals(key)) {
            FirstDayOfWeek value = FirstDayOfWeek.valueOf(firstDayOfWeekPreference.O());
            // Unlike the other list settings, this one never calls setResult.
            WeNoteOptions.INSTANCE.setFirstDayOfWeek(value);
        } else if ("_24_HOUR_CLOCK".equals(key)) {
            // The sync summary is rebuilt here because its text comes from formatRelativeTime.
            updateSyncSummary();
        }
    }

    @Override
    public void onSecretUnlockConfirmed() {
        secretUnlockPreference.e(false);
        PasswordHelper.reencryptAllNotes(passwordViewModel);
        AppUtils.logEvent(TAG, "onConfirmSecretUnlockNotes", null);
    }

    /**
     * Only turning auto backup on is handled. Turning it off, or any change below Jelly Bean, does
     * nothing here.
     */
    private void setAutoBackup(boolean autoBackup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        if (autoBackup) {
            if (BackupUtils.hasWriteStoragePermission() && BackupUtils.hasReadStoragePermission()) {
                // The same directory checks as in startBackup, but a failure passes false to
                // autoBackupPreference.f instead of starting nothing.
                if (!BackupUtils.isBackupDirectoryAvailable()) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.f(false);
                } else if (!AppUtils.createDirs(BackupUtils.getBackupDirectory())) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.f(false);
                }
            } else {
                if (c(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || c(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    GenericConfirmDialog dialog = GenericConfirmDialog.newInstance(0,
                        R.string.get_write_external_storage_permission_rationale_backup,
                        android.R.string.yes, 0, 24);
                    dialog.a(this, 0);
                    dialog.a(aa(), "GENERIC_CONFIRM_DIALOG_FRAGMENT");
                } else {
                    BackupUtils.requestStoragePermission(this);
                }
            }
        }
    }

    /**
     * Only turning auto sync on is acted on, and only when no account is on record, in which case
     * sign-in starts.
     */
    private void setAutoSync(boolean ischecked) {
        if (ischecked) {
            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(d());
            if (googleAccount == null) {
                signInToGoogleDrive();
            }
        }
    }

    /**
     * Both branches must list the same seven preferences, or one would stay in the state of the
     * last call.
     */
    private void applyLockState(boolean locked) {
        if (locked) {
            getPreferenceActivity().setProgressVisible(true);
            autoSyncPreference.d(false);
            googleDrivePreference.d(false);
            tapToSyncPreference.d(false);
            setupLockPreference.d(false);
            clearLockPreference.d(false);
            secretUnlockPreference.d(false);
            backupPreference.d(false);
        } else {
            getPreferenceActivity().setProgressVisible(false);
            autoSyncPreference.d(true);
            googleDrivePreference.d(true);
            tapToSyncPreference.d(true);
            setupLockPreference.d(true);
            clearLockPreference.d(true);
            secretUnlockPreference.d(true);
            backupPreference.d(true);
        }
    }

    private void retrySignIn(Intent data) {
        startActivityForResult(DriveSync.getGoogleSignInClient().i(), 3);
    }

    private void restoreFromDrive(Intent data) {
        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, false);
    }

    @Override
    public void onDialogPositive(int requestCode) {
        // Must stay in step with onDialogNeutral: both buttons lead to the same permission request
        // for codes 23 and 24.
        if (23 == requestCode) {
            requestStoragePermission();
        } else if (24 == requestCode) {
            BackupUtils.requestStoragePermission(this);
        }
    }

    private void onSignInFailed(Intent data) {
        autoSyncPreference.f(false);
        getPreferenceActivity().showSnackbarResource(R.string.unable_log_in_to_google_drive);
    }

    private void showDialog(androidx.preference.n dialog) {
        dialog.a(this, 0);
        dialog.a(aa(), "android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes other than 15 and 16 are ignored here, so any new permission request needs its
        // code added to this check.
        if ((requestCode != 15) && (requestCode != 16)) {
            return;
        }

        // An empty grantResults array counts as a denial. Only the first result is read, which is
        // WRITE_EXTERNAL_STORAGE in the array built by requestStoragePermission.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (!c(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Activity activity = P();
                if (activity instanceof PreferenceFragmentActivity) {
                    ((PreferenceFragmentActivity) activity)
                        .showSnackbarWithAction(
                            g(R.string.grant_storage_permission_to_backup),
                            R.string.permissions,
                            v -> AppUtils.openAppSettings(activity)
                        );
                } else {
                    AppUtils.showShortToastRes(
                        R.string.backup_failed_because_no_external_storage_permission);
                }
            }
            // Only code 15 passes false to autoBackupPreference.f on denial. A denied code 16
            // leaves the switch as it was.
            if (requestCode == 15) {
                autoBackupPreference.f(false);
            }
            return;
        }

        switch (requestCode) {
            case 15:
                AppUtils.requireTrue(true);
                if (!BackupUtils.isBackupDirectoryAvailable()) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.f(false);
                } else if (!AppUtils.createDirs(BackupUtils.getBackupDirectory())) {
                    AppUtils.showShortToastRes(R.string.backup_failed);
                    autoBackupPreference.f(false);
                }
                break;
            case 16:
                // On a grant for code 16 the backup starts first, and then autoBackupPreference.f
                // is given true.
                startBackup();
                autoBackupPreference.f(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    onSignInSuccess(data);
                    autoSyncPreference.f(true);

                    // Zero or a negative timestamp means no sync has run yet.
                    if (0 >= WeNoteOptions.getLastSyncTimestamp()) {
                        // Sync right away if there has been no sync yet.
                        DriveSync.silentSignInThenSyncAsync(syncViewModel, false, true);
                    }
                } else {
                    onSignInFailed(data);
                }
                break;
            // A failed code 20 restarts sign-in through code 3, so the flow goes on in the case
            // below.
            case 20:
                if (resultCode == Activity.RESULT_OK) {
                    restoreFromDrive(data);
                } else {
                    retrySignIn(data);
                }
                break;
            // Code 3 always syncs after a successful sign-in, unlike code 2, which syncs only when
            // no sync has run yet.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    onSignInSuccess(data);
                    autoSyncPreference.f(true);
                    DriveSync.silentSignInThenSyncAsync(syncViewModel, false, true);
                } else {
                    onSignInFailed(data);
                }
                break;
            // Request codes not handled here must go to super so that other results still reach
            // their handlers.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onPasswordResult(int result, Note putativelyDeletedNote) {
        // 11 is the request code passed in showPasswordDialog; any other value goes to
        // requireTrue(false).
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
        WeNoteOptions.INSTANCE.setAttachmentQuality(quality);
        updateAttachmentQualitySummary();
    }

    @Override
    public boolean a(PreferenceFragmentCompat caller, Preference preference) {
        if ("REMINDER_SOUND".equals(preference.g())) {
            openReminderSoundSettings(preference);
            return true;
        }
        return false;
    }

    @Override
    public void onThemeSelected(Theme theme) {
        // A premium theme without the unlock only opens the shop, and the stored theme stays
        // unchanged.
        if (theme.premium && !ShopUtils.isUnlocked(Feature.Theme)) {
            showShopDialog();
        } else {
            Theme currentTheme = WeNoteOptions.INSTANCE.getTheme();
            WeNoteOptions.INSTANCE.setTheme(theme);
            updateThemeSummary();
            // recreate() runs only when the chosen theme differs, so picking the current one does
            // not rebuild the screen.
            if (theme != currentTheme) {
                P().recreate();
            }
        }
    }

    private void showPasswordDialog(Password oldPassword) {
        // With no password on record a new one is set up. Otherwise the change-password dialog
        // opens with request code 11, whose result comes back to onPasswordResult.
        if (oldPassword == null) {
            SetupPasswordDialogFragment.newInstance((Note) null).a(aa(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(P(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(oldPassword, InputPasswordDialogType.ChangePassword,
                null, this, 11,
                P());
        }
    }

    private void onSignInSuccess(Intent data) {
        updateGoogleAccountSummary();
    }

    @Override
    public void onDialogNeutral(int requestCode) {
        if (23 == requestCode) {
            requestStoragePermission();
        } else if (24 == requestCode) {
            BackupUtils.requestStoragePermission(this);
        }
    }

    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }
}
