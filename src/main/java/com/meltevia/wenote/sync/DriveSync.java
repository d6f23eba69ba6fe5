/*
 * Syncs the app's notes, attachments and recordings with a single zip file in the Google Drive app
 * data folder, and schedules or runs that sync. Public entry points either queue a sync on a
 * single background thread or schedule a WorkManager job, and both paths reach syncWithDrive
 * through syncLocked and silentSignInThenSync. A sync downloads the remote zip if one exists,
 * extracts it into the extract directory, copies in attachments and recordings that are missing
 * locally, and hands the database to DatabaseSync. It then rebuilds a zip from local state and
 * uploads it over the remote one. Progress and errors reach the UI only through LiveData values on
 * SyncViewModel.
 */
package com.meltevia.wenote.sync;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.network.Utils;
import com.meltevia.wenote.recording.RecordingUtils;
import com.meltevia.wenote.repository.WeNoteDaoAccessor;
import com.meltevia.wenote.repository.AttachmentFileRepository;
import com.meltevia.wenote.repository.DatabaseSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DriveSync {

    /**
     * A single worker thread, so syncs started through silentSignInThenSyncAsync run one after
     * another and never in parallel with each other.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Accepts null and logs instead of throwing, so it can be called from finally blocks without
     * hiding the original error or skipping later cleanup.
     */
    private static void closeZipEntry(ZipInputStream zis) {
        if (zis != null) {
            try {
                zis.closeEntry();
            } catch (IOException e) {
                Log.e("Utils", "", e);
            }
        }
    }

    /**
     * Sets the syncing flag before handing work to the executor, so the UI shows progress right
     * away even if earlier syncs are still queued. The finally block clears the flag even when the
     * sync throws. The AtomicBoolean is a throwaway because no caller here reads back whether an
     * error was already reported.
     */
    public static void silentSignInThenSyncAsync(final SyncViewModel viewModel,
                                                 final boolean shouldShowSnackbars,
                                                 final boolean forceSync) {
        viewModel.getSyncing().postValue(true);
        executor.execute(() -> {
            try {
                final boolean result = syncLocked(viewModel, new AtomicBoolean(), shouldShowSnackbars, forceSync);
                AppUtils.logEvent("Utils", "slientSignInThenSyncAsync", Boolean.toString(result));
            } finally {
                viewModel.getSyncing().postValue(false);
            }
        });
    }

    /**
     * Only cancels the scheduled WorkManager job; a sync already running on the executor or in a
     * worker is not interrupted.
     */
    public static void cancelSync() {
        cancelSyncWorker();
    }

    /**
     * Channels exist only from API 26, so older versions just get the id back. On newer versions,
     * creating a channel whose id already exists does not reset the importance the user chose, so
     * this can be called before every notification.
     */
    public static String ensureNotificationChannel() {
        final String channelId = getSyncChannelId();
        if (Build.VERSION.SDK_INT < 26) {
            return channelId;
        }
        final Application application = WeNoteApplication.getInstance();
        final NotificationManager notificationManager =
                (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        final CharSequence name = application.getString(R.string.default_sync_notification_channel_name);
        final String description = application.getString(R.string.default_sync_notification_channel_description);
        final int importance = NotificationManager.IMPORTANCE_LOW;
        final NotificationChannel channel =
                new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Follows whatever areNotificationsEnabled reports for the sync channel.
     */
    public static boolean shouldRunAsForegroundService() {
        // The foreground service shows its progress in a notification, so it is used only where
        // the user lets sync notifications show.
        return areNotificationsEnabled();
    }

    /**
     * The backup database lives inside the extract directory. Clearing that directory before
     * extraction and deleting it after every sync therefore removes this file as well.
     */
    public static String getBackupFilePath() {
        return UserDataDirectory.Extract.get() + "wenote-backup";
    }

    /**
     * On API 26+ a missing channel counts as enabled, because it has not been created yet and the
     * user cannot have blocked it. Only an importance of IMPORTANCE_NONE, which the user sets by
     * turning the channel off, disables it. Before API 26 the app-wide notification setting
     * decides.
     */
    public static boolean areNotificationsEnabled() {
        final Application application = WeNoteApplication.getInstance();
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager notificationManager =
                    (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            final NotificationChannel channel = notificationManager.getNotificationChannel(getSyncChannelId());
            if (channel == null) {
                return true;
            }
            return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return NotificationManagerCompat.from(application).areNotificationsEnabled();
    }

    /**
     * The tag matches the one added in scheduleSyncWork, so this removes every job that method
     * enqueued.
     */
    private static void cancelSyncWorker() {
        WorkManager.getInstance().cancelAllWorkByTag("com.meltevia.wenote.sync.SyncWorker");
    }

    /**
     * Zip layout: the backup database sits at the root under its own file name, attachments under
     * the attachment directory name and recordings under the recording directory name.
     * syncWithDrive reads those same sub-paths after extraction, so the two must stay in step. A
     * missing directory makes listFiles return null, and that group is then skipped. A null result
     * from createZipArchive is treated by the caller as failure.
     */
    private static File createBackupZip() {
        final File backupDb = new File(getBackupFilePath());
        final List<AppUtils.FileEntry> fileEntries = new ArrayList<>();
        // Add the backup file first.
        fileEntries.add(AppUtils.FileEntry.of(backupDb, backupDb.getName()));
        // Then add the attachment files into the zip.
        final String attachmentBasePath = UserDataDirectory.Attachment.get();
        File[] attachmentFiles = new File(attachmentBasePath).listFiles();
        if (attachmentFiles != null) {
            for (File file : attachmentFiles) {
                // Attachment files excluded from backup, and recordings that isOrphan rejects, are
                // left out, so they are never uploaded.
                if (AttachmentFiles.isAttachmentFileName(file.getName())
                        && !AttachmentFiles.isExcludedFromBackup(file)) {
                    fileEntries.add(AppUtils.FileEntry.of(file, UserDataDirectory.Attachment.directory + File.separator + file.getName()));
                }
            }
        }
        // Then add the recording files into the zip.
        final String recordingBasePath = UserDataDirectory.Recording.get();
        File[] recordingFiles = new File(recordingBasePath).listFiles();
        if (recordingFiles != null) {
            for (File file : recordingFiles) {
                if (RecordingUtils.isM4aFileName(file.getName())
                        && !RecordingUtils.isOrphan(file)) {
                    fileEntries.add(AppUtils.FileEntry.of(file, UserDataDirectory.Recording.directory + File.separator + file.getName()));
                }
            }
        }
        return AppUtils.createZipArchive(fileEntries);
    }

    /**
     * The same name is used for the Drive search query and for creating the file, so later syncs
     * find and update the one file made by the first upload.
     */
    private static String getBackupZipName() {
        return AppUtils.getBackupBaseName() + ".zip";
    }

    /**
     * The DRIVE_APPDATA scope grants access only to the hidden app data folder that
     * searchAppFolderFile and uploadBackupFile use.
     */
    public static GoogleSignInClient getGoogleSignInClient() {
        final GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                        .build();
        return GoogleSignIn.getClient(WeNoteApplication.getInstance(), gso);
    }

    /**
     * The first silent sign-in runs asynchronously, and its listener runs on the main thread. On
     * success it starts a full sync that shows snackbars and forces the sync. On failure it posts
     * the error and clears the syncing flag here, because no background sync will clear it.
     */
    public static void signInThenSync(final SyncViewModel viewModel) {
        viewModel.getSyncing().postValue(true);
        getGoogleSignInClient().silentSignIn().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                silentSignInThenSyncAsync(viewModel, true, true);
            } else {
                final Exception e = task.getException();
                final String errorMessage = WeNoteApplication.getInstance()
                        .getString(R.string.sync_with_google_drive_failed_template, e.getLocalizedMessage());
                viewModel.getStatusMessage().postValue(errorMessage);
                viewModel.getSyncing().postValue(false);
            }
        });
    }

    /**
     * Signs in silently, then syncs with Google Drive.
     * <p>
     * Must not be called on the main thread, as it waits for the sign in task.
     *
     * @return true if the sync finished without errors.
     */
    static boolean silentSignInThenSync(final SyncViewModel viewModel,
                                                final AtomicBoolean alreadyReportedError,
                                                final boolean shouldShowSnackbars,
                                                final boolean forceSync) {
        // The rule being checked is that showing snackbars requires forceSync. For example,
        // forceSync=false with shouldShowSnackbars=true fails, while false/false, true/false and
        // true/true all pass.
        AppUtils.requireTrue((!forceSync && !shouldShowSnackbars) || forceSync);

        // Resets the caller's flag so a value left over from an earlier attempt is not mistaken
        // for an error reported by this one.
        alreadyReportedError.set(false);
        final Task<GoogleSignInAccount> task = getGoogleSignInClient().silentSignIn();
        // When the sign-in task has already completed successfully, its result is used directly
        // and the blocking await below is skipped.
        if (task.isSuccessful()) {
            viewModel.getAutoSyncEnabled().postValue(true);
            return syncWithDrive(task.getResult(), viewModel, shouldShowSnackbars);
        }
        GoogleSignInAccount account;
        try {
            // Blocks the calling thread until sign-in finishes, which is why this must run off the
            // main thread. A failed task surfaces here as ExecutionException rather than through
            // getResult.
            Tasks.await(task);
            try {
                account = task.getResult(ApiException.class);
                viewModel.getAutoSyncEnabled().postValue(true);
                return syncWithDrive(account, viewModel, shouldShowSnackbars);
            } catch (ApiException e) {
                AppUtils.logEvent("silentSignInThenSync", "fatal1", e.getMessage());
                Log.e("Utils", "", e);

                // Status code 4 means that sign in is required.
                if (e.getStatusCode() == 4) {
                    // When snackbars are shown, the UI is asked to start an interactive sign-in,
                    // and no failure message is posted. Otherwise control falls through and the
                    // generic failure message is posted.
                    alreadyReportedError.set(true);
                    if (shouldShowSnackbars) {
                        viewModel.getSignInRequired().postValue(true);
                        return false;
                    }
                }
                final String errorMessage = WeNoteApplication.getInstance()
                        .getString(R.string.sync_with_google_drive_failed_template, e.getLocalizedMessage());
                viewModel.getStatusMessage().postValue(errorMessage);
                return false;
            }
        } catch (ExecutionException e) {
            AppUtils.logEvent("silentSignInThenSync", "fatal2", e.getMessage());
            Log.e("Utils", "", e);
            // Play Services wraps the sign-in failure as the cause, so the status code has to be
            // read from the unwrapped ApiException.
            if ((e.getCause() instanceof ApiException)) {
                ApiException apiException = (ApiException) e.getCause();
                if (apiException.getStatusCode() == 4) {
                    alreadyReportedError.set(true);
                    if (shouldShowSnackbars) {
                        viewModel.getSignInRequired().postValue(true);
                        return false;
                    }
                }
            }
            final String errorMessage = WeNoteApplication.getInstance()
                    .getString(R.string.sync_with_google_drive_failed_template, e.getLocalizedMessage());
            viewModel.getStatusMessage().postValue(errorMessage);
        } catch (InterruptedException e) {
            AppUtils.logEvent("silentSignInThenSync", "fatal3", e.getMessage());
            Log.e("Utils", "", e);
            final String errorMessage = WeNoteApplication.getInstance()
                    .getString(R.string.sync_with_google_drive_failed_template, e.getLocalizedMessage());
            viewModel.getStatusMessage().postValue(errorMessage);
        }
        // Reached only from the ExecutionException and InterruptedException paths, which have
        // already posted their status message.
        return false;
    }

    /**
     * The delay and attempt count come from the caller. The attempt count travels in input data
     * under a custom key, for the worker to read.
     */
    public static void scheduleSyncWork(final long initialDelayInMillis,
                                         final int runAttemptCount) {
        // Make sure there is only at most one sync worker job scheduled at a time.
        cancelSyncWorker();

        // With linear backoff, WorkManager waits the backoff delay times the run attempt, so
        // retries come after 5,400,000 ms (90 min), then 180 min, and so on. The work only starts
        // once a network connection is available.
        final Data inputData = new Data.Builder().putInt("CUSTOM_RUN_ATTEMPT_COUNT_KEY", runAttemptCount).build();
        final OneTimeWorkRequest syncWork =
                new OneTimeWorkRequest.Builder(SyncWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .setInitialDelay(initialDelayInMillis, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 90 * 60 * 1000, TimeUnit.MILLISECONDS)
                        .addTag("com.meltevia.wenote.sync.SyncWorker")
                        .setInputData(inputData)
                        .build();
        WorkManager.getInstance().enqueue(syncWork);
    }

    /**
     * Cancelling first means that turning auto-sync off, finding nothing to sync, or having no
     * signed-in account also removes any job that was already pending.
     */
    public static void autoSyncIfPossible() {
        cancelSync();

        if (!WeNoteOptions.isAutoSyncToGoogleDrive()) {
            return;
        }
        if (!WeNoteOptions.isSyncRequired()) {
            return;
        }
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(WeNoteApplication.getInstance());
        if (account == null) {
            AppUtils.logEvent("autoSyncToGoogleDriveIfPossible", "lastSignedInAccount", "null");
            return;
        }
        AppUtils.logEvent("autoSyncToGoogleDriveIfPossible", "lastSignedInAccount", "true");

        final long lastSyncInMillis = WeNoteOptions.getLastSyncTimestamp();
        final long nowInMillis = System.currentTimeMillis();
        // Wait at least 8 seconds from now.
        final long minimumInitialDelayInMillis = 8000;
        final long initialDelayInMillis;
        // A last-sync timestamp of zero or less means there has never been a sync, so the job runs
        // after the minimum delay.
        if (lastSyncInMillis <= 0L || nowInMillis <= 0L) {
            initialDelayInMillis = minimumInitialDelayInMillis;
        } else {
            // Run 90 minutes after the last sync, but not sooner than the minimum delay.
            initialDelayInMillis = Math.max(lastSyncInMillis + 90 * 60 * 1000,
                    minimumInitialDelayInMillis + nowInMillis) - nowInMillis;
        }
        AppUtils.logEvent("Utils", "syncWorkerIntialDelay", Long.toString(initialDelayInMillis));
        scheduleSyncWork(initialDelayInMillis, 0);
    }

    /**
     * Build a new authorized API client service.
     */
    private static Drive createDriveService(final GoogleSignInAccount googleAccount) {
        // The credential uses only the app-data scope and the account returned by sign-in. Every
        // Drive call made through this service is authorized as that account.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(WeNoteApplication.getInstance(),
                Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(googleAccount.getAccount());
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(),
                credential)
                .setRootUrl(Utils.getServiceUrl(Utils.Type.DRIVE_SERVICE))
                .setApplicationName("WeNote")
                .build();
    }

    /**
     * Holds the monitor returned by SyncWorker.getLock() for the whole sign-in and sync. Any other
     * caller that synchronizes on the same object therefore waits until this sync ends, and two
     * syncs cannot touch the local files and database at once.
     */
    static boolean syncLocked(final SyncViewModel viewModel,
                              final AtomicBoolean alreadyReportedError,
                              final boolean shouldShowSnackbars,
                              final boolean forceSync) {
        synchronized (SyncWorker.getLock()) {
            return silentSignInThenSync(viewModel, alreadyReportedError, shouldShowSnackbars, forceSync);
        }
    }

    /**
     * Downloads the backup zip from the Google Drive app folder, imports it, then uploads a new
     * backup zip.
     *
     * @return false if there is an error so that we need to retry later, or returns true if sync
     * finished without errors.
     */
    private static boolean syncWithDrive(final GoogleSignInAccount account,
                                         final SyncViewModel viewModel,
                                         final boolean shouldShowSnackbars) {
        // Checked before any network work, because every later step reads or writes files under
        // the user data directories.
        if (!AppUtils.hasExternalStorage()) {
            AppUtils.logEvent("sync", "fatal", "!isUserDataDirectoryReady()");
            final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
            viewModel.getStatusMessage().postValue(message);
            return false;
        }
        final Drive service = createDriveService(account);

        File backupFileInAppFolder = null;
        File backupZipFile = null;

        try {
            // This is a fresh flag, separate from the caller's. It lets the code tell a search
            // that failed, and already posted its own message, from a search that simply found no
            // file, since both return null.
            final AtomicBoolean alreadyReportedError = new AtomicBoolean(false);
            final com.google.api.services.drive.model.File googleDriveFile = searchAppFolderFile(service,
                    viewModel, shouldShowSnackbars, alreadyReportedError);
            if (alreadyReportedError.get()) {
                return false;
            }

            // Stays 0 when Drive holds no backup yet, as on the first sync from any device. In
            // that case the download branch is skipped and the local state is uploaded as the
            // first copy.
            long zipFileLength = 0L;
            if (googleDriveFile != null) {
                backupFileInAppFolder = downloadBackupFile(service, googleDriveFile);
                if (backupFileInAppFolder == null) {
                    final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                    viewModel.getStatusMessage().postValue(message);
                    return false;
                }
                zipFileLength = backupFileInAppFolder.length();

                // Extract Google Drive's zip file.
                AppUtils.deleteRecursively(UserDataDirectory.Extract.get(), false);
                if (!extractZipFile(backupFileInAppFolder, UserDataDirectory.Extract.get())) {
                    final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                    viewModel.getStatusMessage().postValue(message);
                    return false;
                }

                // Copy new attachment files from the extract directory.
                String attachmentExtractPath = UserDataDirectory.Extract.get()
                        + UserDataDirectory.Attachment.directory + File.separator;
                File[] zipAttachments = new File(attachmentExtractPath).listFiles();
                if (zipAttachments != null) {
                    if (!AppUtils.createParentDirs(UserDataDirectory.Attachment.get())) {
                        final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                        viewModel.getStatusMessage().postValue(message);
                        return false;
                    }
                    // Files are matched by name only. A local file that already has the name is
                    // kept and never overwritten, and only missing files are copied in. Each copy
                    // sets the orphan cleanup flag because the imported files may not be
                    // referenced by the merged data.
                    for (final File zipFile : zipAttachments) {
                        if (!AttachmentFiles.isAttachmentFile(zipFile)) {
                            continue;
                        }
                        final File targetFile = new File(UserDataDirectory.Attachment.get() + zipFile.getName());
                        if (!targetFile.exists()) {
                            if (!copyFile(zipFile, targetFile)) {
                                final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                                viewModel.getStatusMessage().postValue(message);
                                return false;
                            }
                            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
                        }
                    }
                }

                // Copy new recording files from the extract directory.
                String recordingExtractPath = UserDataDirectory.Extract.get()
                        + UserDataDirectory.Recording.directory + File.separator;
                File[] zipRecordings = new File(recordingExtractPath).listFiles();
                if (zipRecordings != null) {
                    if (!AppUtils.createParentDirs(UserDataDirectory.Recording.get())) {
                        final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                        viewModel.getStatusMessage().postValue(message);
                        return false;
                    }
                    // Recordings follow the same name-only rule as attachments: only missing .m4a
                    // files are copied, and each copy marks recordings for orphan cleanup.
                    for (final File zipRecording : zipRecordings) {
                        if (!RecordingUtils.isM4aFile(zipRecording)) {
                            continue;
                        }
                        File targetFile = new File(UserDataDirectory.Recording.get() + zipRecording.getName());
                        if (!targetFile.exists()) {
                            if (!copyFile(zipRecording, targetFile)) {
                                final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                                viewModel.getStatusMessage().postValue(message);
                                return false;
                            }
                            WeNoteOptions.setShouldDeleteOrphanRecordings(true);
                        }
                    }
                }

                DatabaseSync.syncFromBackupDatabase();
            }

            // These size logs only bucket the value at 50,000,000 bytes for analytics and do not
            // change the control flow.
            if (zipFileLength < 50_000_000) {
                AppUtils.logEvent("downloadedZipFilesize", "small", Long.toString(zipFileLength));
            } else {
                AppUtils.logEvent("downloadedZipFilesize", "big", Long.toString(zipFileLength));
            }

            // Runs before createBackupZip, which packs whatever file is at getBackupFilePath at
            // that moment.
            DatabaseSync.pushCurrentDatabase();

            // Orphan files are deleted before zipping, so unreferenced attachments and recordings
            // are not uploaded.
            AttachmentFileRepository.INSTANCE.deleteOrphanFiles(UserDataDirectory.Attachment.get());
            WeNoteDaoAccessor.INSTANCE.deleteOrphanFiles(UserDataDirectory.Recording.get());

            backupZipFile = createBackupZip();

            if (backupZipFile == null) {
                final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                viewModel.getStatusMessage().postValue(message);
                return false;
            }
            final long backupZipFileLength = backupZipFile.length();

            if (backupZipFileLength < 50_000_000) {
                AppUtils.logEvent("zipFilesize", "small", Long.toString(backupZipFileLength));
            } else {
                AppUtils.logEvent("zipFilesize", "big", Long.toString(backupZipFileLength));
            }
            // When nothing was downloaded this equals the upload size alone, since zipFileLength
            // is still 0.
            final long zipTotalFilesize = zipFileLength + backupZipFileLength;
            if (zipTotalFilesize < 50_000_000) {
                AppUtils.logEvent("totalFilesize", "small", Long.toString(zipTotalFilesize));
            } else {
                AppUtils.logEvent("totalFilesize", "big", Long.toString(zipTotalFilesize));
            }
            // A null googleDriveFile makes uploadBackupFile create a new Drive file; otherwise the
            // found file's content is replaced in place.
            if (!uploadBackupFile(service, googleDriveFile, backupZipFile)) {
                final String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                viewModel.getStatusMessage().postValue(message);
                return false;
            }
        } catch (SQLiteException e) {
            final String message = WeNoteApplication.getInstance()
                    .getString(R.string.sync_with_google_drive_failed_template, e.getLocalizedMessage());
            viewModel.getStatusMessage().postValue(message);
            Log.e("Utils", "", e);
            AppUtils.logEvent("Utils", "sync", "fatal");
            return false;
        } finally {
            // Runs on every exit, including the early returns, so the extract directory, the new
            // local zip and the downloaded temp zip never outlive one sync.
            AppUtils.deleteFile(UserDataDirectory.Extract.get());
            if (backupZipFile != null) {
                backupZipFile.delete();
            }
            if (backupFileInAppFolder != null) {
                backupFileInAppFolder.delete();
            }
        }

        // Success clears the sync-required flag and stores the timestamp that autoSyncIfPossible
        // uses to place the next job 90 minutes later.
        WeNoteOptions.setSyncRequired(false);
        WeNoteOptions.setLastSyncTimestamp(System.currentTimeMillis());
        final String message =
                WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_success);
        viewModel.getStatusMessage().postValue(message);
        return true;
    }

    /**
     * Lists only the app data folder, filtered by the backup zip name and sorted newest first. It
     * returns the newest file on the first page that has a non-blank id, paging on while Drive
     * returns a next-page token. A null return means either no match or an error; on error
     * alreadyReportedError is set and a message has already been posted.
     */
    private static com.google.api.services.drive.model.File searchAppFolderFile(final Drive service,
                                                                                final SyncViewModel viewModel,
                                                                                final boolean shouldShowSnackbars,
                                                                                final AtomicBoolean alreadyReportedError) {
        try {
            final String appDataFolderId = "appDataFolder";
            Drive.Files.List request =
                    service.files().list()
                            .setSpaces(appDataFolderId)
                            .setQ("name = '" + getBackupZipName() + "'")
                            .setFields("nextPageToken, files(id, name, modifiedTime)")
                            .setOrderBy("modifiedTime desc")
                            .setPageSize(10);
            do {
                FileList result = request.execute();
                // Take the first file with an id.
                com.google.api.services.drive.model.File lastFile = null;
                for (com.google.api.services.drive.model.File file : result.getFiles()) {
                    if (!AppUtils.isBlank(file.getId())) {
                        lastFile = file;
                        break;
                    }
                }
                if (lastFile != null) {
                    return lastFile;
                }
                request.setPageToken(result.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            return null;
        } catch (UserRecoverableAuthIOException e) {
            AppUtils.logEvent("searchFromGoogleDrive", "fatal", e.getMessage());
            alreadyReportedError.set(true);
            // A recoverable auth failure is handed to the UI as the exception itself when
            // snackbars are shown, so the UI can launch the intent it carries. Background runs
            // just post the generic failure.
            if (shouldShowSnackbars) {
                viewModel.getAccount().postValue(e);
            } else {
                String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
                viewModel.getStatusMessage().postValue(message);
            }
            Log.e("Utils", "", e);
            return null;
        } catch (IOException | SecurityException e) {
            AppUtils.logEvent("searchFromGoogleDrive", "fatal", e.getMessage());
            alreadyReportedError.set(true);
            String message = WeNoteApplication.getInstance().getString(R.string.sync_with_google_drive_failed);
            viewModel.getStatusMessage().postValue(message);
            Log.e("Utils", "", e);
            return null;
        }
    }

    /**
     * Downloads into a new temp zip and returns it, or null on any failure. The stream is closed
     * in the inner finally before the file is returned. syncWithDrive deletes the file after the
     * sync; deleteOnExit is only a fallback.
     */
    private static File downloadBackupFile(Drive service, com.google.api.services.drive.model.File file) {
        try {
            File tempFile = null;
            FileOutputStream fileOutputStream = null;
            try {
                tempFile = File.createTempFile(AppUtils.getBackupBaseName(), ".zip");
                tempFile.deleteOnExit();
                fileOutputStream = new FileOutputStream(tempFile);
                service.files().get(file.getId()).executeMediaAndDownloadTo(fileOutputStream);
            } catch (IOException e) {
                AppUtils.logEvent("downloadFromAppFolder", "fatal", e.getMessage());
                Log.e("Utils", "", e);
                return null;
            } finally {
                AppUtils.closeQuietly(fileOutputStream);
            }
            return tempFile;
        } catch (Exception e) {
            AppUtils.logEvent("downloadFromAppFolder", "fatal", e.getMessage());
            Log.e("Utils", "", e);
            return null;
        }
    }

    /**
     * Returns whether the upload is successful or not.
     */
    private static boolean uploadBackupFile(final Drive service,
                                            final com.google.api.services.drive.model.File databaseFile,
                                            File file) {
        // Updating by id keeps a single backup file on Drive. Creating with appDataFolder as
        // parent places the file in the hidden folder that searchAppFolderFile searches.
        FileContent mediaContent = new FileContent("application/zip", file);
        try {
            if (databaseFile != null) {
                // Overwrite the existing file's content.
                service.files().update(databaseFile.getId(), null, mediaContent).execute();
            } else {
                com.google.api.services.drive.model.File databaseFileMetadata = new com.google.api.services.drive.model.File();
                databaseFileMetadata.setName(getBackupZipName());
                databaseFileMetadata.setParents(Collections.singletonList("appDataFolder"));
                databaseFileMetadata.setMimeType("application/zip");
                service.files().create(databaseFileMetadata, mediaContent).execute();
            }
        } catch (IOException e) {
            AppUtils.logEvent("uploadToAppFolder", "fatal", e.getMessage());
            Log.e("Utils", "", e);
            return false;
        }
        return true;
    }

    /**
     * @return true if successful, false if failed.
     */
    public static boolean extractZipFile(File inputFile, String outputPathname) {
        try {
            return extractZipStream(new FileInputStream(inputFile), outputPathname);
        } catch (FileNotFoundException e) {
            AppUtils.logEvent("extractZipFile", "fatal", e.getMessage());
            return false;
        }
    }

    /**
     * Extracts each entry under outputPathname and returns false on the first I/O error or
     * rejected entry. Entries written before that point stay on disk, and the caller clears the
     * directory afterwards.
     */
    private static boolean extractZipStream(InputStream inputStream, String outputPathname) {
        FileOutputStream fileOutputStream = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze;
            String filename;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator stops a sibling directory from passing the prefix test. For
            // example, with output /d/extract, the entry "../extract2/x" resolves to
            // /d/extract2/x, which does not start with "/d/extract/".
            final String canonicalOutputPath = new File(outputPathname).getCanonicalPath() + File.separator;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                filename = ze.getName();
                // Joins with exactly one separator whether or not the output path already ends
                // with one.
                if (outputPathname.endsWith(File.separator)) {
                    filename = outputPathname + filename;
                } else {
                    filename = outputPathname + File.separator + filename;
                }

                // Reject entries that would be written outside the output directory.
                if (!new File(filename).getCanonicalPath().startsWith(canonicalOutputPath)) {
                    return false;
                }

                if (ze.isDirectory()) {
                    AppUtils.createParentDirs(filename);
                    closeZipEntry(zipInputStream);
                    continue;
                }
                AppUtils.createDirs(new File(filename).getParentFile());
                fileOutputStream = null;
                // The output file is opened only after the first read returns data, so a
                // zero-length entry creates no file.
                if ((count = zipInputStream.read(buffer)) > 0) {
                    fileOutputStream = new FileOutputStream(filename);
                    do {
                        fileOutputStream.write(buffer, 0, count);
                    } while ((count = zipInputStream.read(buffer)) >= 0);
                }
                AppUtils.closeQuietly(fileOutputStream);
                closeZipEntry(zipInputStream);
            }
        } catch (IOException e) {
            AppUtils.logEvent("extractZipFile", "fatal", e.getMessage());
            Log.e("Utils", "", e);
            return false;
        } finally {
            AppUtils.closeQuietly(fileOutputStream);
            closeZipEntry(zipInputStream);
            AppUtils.closeQuietly(zipInputStream);
            AppUtils.closeQuietly(inputStream);
        }
        return true;
    }

    /**
     * Overwrites destFile if it exists. The read loop ends when read returns -1 at end of file. A
     * false return may leave a partial destination file behind.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        FileOutputStream fileOutputStream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(srcFile);
            fileOutputStream = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e("Utils", "", e);
            return false;
        } finally {
            AppUtils.closeQuietly(fileOutputStream);
            AppUtils.closeQuietly(fileInputStream);
        }
        return true;
    }

    /**
     * The same id is used to create the channel and to check whether it is enabled, so the two
     * must not diverge.
     */
    private static String getSyncChannelId() {
        return "com.meltevia.wenote.sync";
    }
}
