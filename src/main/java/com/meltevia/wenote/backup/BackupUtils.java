/*
 * Runs the app's backup lifecycle: taking local backups of notes together with their attachment
 * and recording files, restoring a whole backup or selected notes, exporting one backup as a zip
 * file and importing such a zip back, plus storage-permission checks and periodic auto-backup
 * scheduling. Each file operation has an async wrapper that sets a busy flag on the view model,
 * runs the worker on DatabaseSync's executor and clears the flag in a finally block. The five
 * workers (performBackup, restoreFromBackup, restoreNotes, exportBackup, importBackup) all
 * synchronize on SyncWorker.getLock(). Every backup owns one database file at the Database folder
 * plus <id>/<id>, while attachment and recording files sit in shared backup folders keyed by file
 * name. Outcomes reach the user as string messages set on the model.
 */
package com.meltevia.wenote.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.room.RoomDatabase;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.BackupViewModel;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.StatusViewModel;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.recording.RecordingUtils;
import com.meltevia.wenote.repository.AttachmentFileRepository;
import com.meltevia.wenote.repository.AttachmentStore;
import com.meltevia.wenote.repository.BackupRepository2;
import com.meltevia.wenote.repository.DatabaseRegistry;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.LocalBackupRoomDatabase;
import com.meltevia.wenote.repository.NamedBackupDatabaseRegistry;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.RecordingStore;
import com.meltevia.wenote.repository.TabInfoRepository;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.repository.WeNoteDaoAccessor;
import com.meltevia.wenote.repository.WeNoteRoomDatabase;
import com.meltevia.wenote.sync.DriveSync;
import com.meltevia.wenote.sync.SyncWorker;
import com.meltevia.wenote.ui.ThemeHelper;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members; its one piece of shared mutable state is the cached backupRoot field.
 */
public class BackupUtils {
    
    /**
     * Used as the tag of the periodic backup request, so cancelBackupWork can cancel every request
     * that scheduleBackupWork enqueued.
     */
    private static final String BACKUP_WORK_NAME = "com.meltevia.wenote.backup.BackupWorker";
    
    /**
     * Holds milliseconds: 86400000 ms is 24 hours. needsAutoBackup skips a backup while the first
     * listed backup is younger than this.
     */
    private static final long UNIT_BACKUP_INTERVAL_DAYS = 86400000L;
    /**
     * Period of the auto-backup work in milliseconds: 86400000 * 3 / 2 = 129600000 ms, which is 36
     * hours. The multiplication happens first on longs, so the division by 2 loses nothing.
     */
    private static final long BACKUP_INTERVAL_DAYS = 86400000L * 3 / 2;
    
    private static final String EMPTY = "";
    /**
     * File name of the single-row backup database placed at the root of the export and import
     * directories, and also the entry name it gets inside the zip.
     */
    private static final String LOCAL_BACKUP = "local-backup";
    /**
     * Request code passed by both requestStoragePermission overloads; the permission-result
     * callback receives it and can use it to recognise this request.
     */
    private static final int PERMISSION_REQUEST_CODE = 15;
    /**
     * Chunk size in bytes for copying the imported content stream into the temporary zip file.
     */
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * Filled lazily by getBackupDirectory and never reset, so the first path that resolves stays
     * for the rest of the process; volatile makes a value written by one thread visible to the
     * others.
     */
    private static volatile String backupRoot;
    
    /**
     * Returns the current WeNote backup directory on external storage, or null if unavailable.
     * The directory is "com.meltevia.wenote/backup/" under the root directory of external storage.
     */
    @Nullable
    public static String getBackupDirectory() {
        // Concurrent first calls may each compute the path; the field is assigned only as the last
        // step, so readers see either null or a finished string.
        if (backupRoot == null) {
            File root = Environment.getExternalStorageDirectory();
            // Returns null without caching anything, so a later call tries again once external
            // storage can be resolved.
            if (root == null) {
                return null;
            }
            String rootPath = null;
            try {
                rootPath = root.getCanonicalPath();
            } catch (IOException e) {
                Log.e("Utils", EMPTY, e);
            }
            // getCanonicalPath failed and left the path null, so nothing is cached and null is
            // returned.
            if (rootPath == null) {
                return null;
            }
            // Canonical external-storage root followed by the app folder and backup, ending in
            // File.separator.
            backupRoot = AppUtils.withTrailingSeparator(rootPath)
                    + "com.meltevia.wenote" + File.separator + "backup" + File.separator;
        }
        return backupRoot;
    }
    
    public static boolean isBackupDirectoryAvailable() {
        // Workers use this as their first guard; the call also fills the cached backupRoot when it
        // is still empty.
        return getBackupDirectory() != null;
    }
    
    /**
     * Checks that an output path stays inside a target directory, e.g. rejecting an entry name
     * with ../ segments that would resolve elsewhere. Both sides are canonicalised and the base
     * gets a trailing separator, so a base of /x/att accepts /x/att/a.jpg but not /x/attack/a.jpg,
     * which a plain prefix test would accept. An IOException while resolving is logged and counts
     * as outside.
     */
    private static boolean isInsideDirectory(@NonNull File file, @NonNull String directory) {
        try {
            String base = new File(directory).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e("Utils", EMPTY, e);
            return false;
        }
    }
    
    /**
     * Sets the busy flag with setValue, which LiveData allows only on the main thread, then runs
     * the restore on DatabaseSync's executor. The finally posts false even when restoreFromBackup
     * throws, and only a successful restore marks a sync as required.
     */
    static void restoreBackup(@NonNull BackupViewModel model,
                                   @NonNull Backup backup) {
        model.getStatus().setValue(true);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                boolean success = restoreFromBackup(model, backup);
                if (success) {
                    WeNoteOptions.setSyncRequired(true);
                }
                AppUtils.logEvent("Utils", "restoreAsync", Boolean.toString(success));
            } finally {
                model.getStatus().postValue(false);
            }
        });
    }
    
    
    public static boolean hasReadStoragePermission() {
        // Before JELLY_BEAN (API 16) the READ_EXTERNAL_STORAGE permission did not exist, so older
        // devices report it as granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return true;
        }
        
        // The application context lets this check run without an activity.
        Context context = WeNoteApplication.getInstance();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Restores a whole backup in three stages: copy the backup's attachment files into the
     * RestoreAttachment staging directory, copy its recording files into RestoreRecording, then
     * hand the backup's database file to DatabaseSync.restoreFromBackup. Any staging failure sets
     * restore_failed and returns false before the database restore is reached. The finally removes
     * both staging directories on every exit, including success.
     */
    private static boolean restoreFromBackup(@NonNull BackupViewModel model,
                                         @NonNull Backup backup) {
        
        // The lock serialises this restore with the other workers in this class that synchronize
        // on the same object.
        synchronized (SyncWorker.getLock()) {
            if (!isBackupDirectoryAvailable()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            // Checked in addition to the backup directory because that path is cached once
            // resolved and would not show storage that went away later.
            if (!AppUtils.hasExternalStorage()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            
            try {
                String attachmentPath = UserDataDirectory.RestoreAttachment.get();
                // Either directory step failing aborts the restore before any file is copied.
                if (!AppUtils.createParentDirs(attachmentPath)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!AppUtils.deleteRecursively(attachmentPath, false)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                
                // Requires the backup to have a positive id, which requireTrue checks inside
                // getBackupDatabaseFile.
                String backupFile = getBackupDatabaseFile(backup);
                
                // Attachment rows are read from the backup's database, not the live one; each file
                // is copied from the path stored in the row into the staging directory under its
                // stored name. A name that resolves outside the staging directory is handled like
                // a failed copy and stops the whole restore.
                for (Attachment attachment : AttachmentStore.forDatabase(backupFile).getAll()) {
                    File inputFile = new File(attachment.getPath());
                    File outputFile = new File(attachmentPath + attachment.getName());
                    if (!isInsideDirectory(outputFile, attachmentPath)
                            || !DriveSync.copyFile(inputFile, outputFile)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                }
                
                String recordingPath = UserDataDirectory.RestoreRecording.get();
                if (!AppUtils.createParentDirs(recordingPath)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!AppUtils.deleteRecursively(recordingPath, false)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                
                // Same staging pattern for recordings, targeting the RestoreRecording directory.
                for (Recording recording : RecordingStore.forDatabase(backupFile).getAll()) {
                    File inputFile = new File(recording.getPath());
                    File outputFile = new File(recordingPath + recording.getName());
                    if (!isInsideDirectory(outputFile, recordingPath)
                            || !DriveSync.copyFile(inputFile, outputFile)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                }
                
                // Reached only after every attachment and recording was staged; if it throws, the
                // finally still cleans both staging directories and the exception propagates to
                // restoreBackup, whose own finally clears the busy flag.
                DatabaseSync.restoreFromBackup(backupFile);
                
            } finally {
                AppUtils.deleteFile(UserDataDirectory.RestoreAttachment.get());
                AppUtils.deleteFile(UserDataDirectory.RestoreRecording.get());
            }
            
            String msg = WeNoteApplication.getInstance().getString(R.string.restore_success);
            model.getMessage().setValue(msg);
            
            
            return true;
        }
    }
    
    /**
     * Returns true if the write external storage permission is granted.
     */
    public static boolean hasWriteStoragePermission() {
        // Unlike hasReadStoragePermission, no API-level shortcut is applied before the check.
        final Context context = WeNoteApplication.getInstance();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
    
    private static String getExportDirectory() {
        return BackupDirectory.Export.get();
    }
    
    /**
     * Path of the single-row local-backup database inside the export directory; exportBackup
     * writes the exported Backup row there and zips the file at the zip root under the name
     * local-backup.
     */
    private static String getExportLocalBackupPath() {
        return getExportDirectory() + LOCAL_BACKUP;
    }
    
    private static String getImportDirectory() {
        return BackupDirectory.Import.get();
    }
    
    /**
     * The path importBackup reads after unpacking a zip into the import directory; it lines up
     * with the local-backup entry that exportBackup puts at the zip root.
     */
    private static String getImportLocalBackupPath() {
        return getImportDirectory() + LOCAL_BACKUP;
    }
    
    /**
     * The zip lives inside the export directory itself, so deleting that directory after a failed
     * export also removes a partial zip.
     */
    private static File getExportZipFile() {
        String exportDirectory = BackupDirectory.Export.get();
        return new File(exportDirectory + "wenote.zip");
    }
    
    
    public static void requestStoragePermission(@NonNull Activity activity) {
        // Asks for both storage permissions in one request; the result arrives in the activity's
        // onRequestPermissionsResult carrying PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, PERMISSION_REQUEST_CODE);
    }
    
    public static void requestStoragePermission(@NonNull Fragment fragment) {
        // Fragment variant: the result is delivered to the fragment's own
        // onRequestPermissionsResult instead of the host activity's.
        fragment.requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, PERMISSION_REQUEST_CODE);
    }
    
    
    /**
     * Decides whether the periodic worker should take a backup. No notes gives false; no earlier
     * backup gives true; a first-listed backup younger than one day gives false. Otherwise the
     * live notes, tabs and password are compared with those stored in that backup's database, and
     * any difference gives true. A SQLiteException from any query is logged and reported as false,
     * so a read error skips the backup instead of forcing one.
     */
    public static boolean needsAutoBackup() {
        try {
            List<Note> notes = WeNoteRoomDatabase.getInstance().noteDao().getAll();
            if (notes.isEmpty()) {
                return false;
            }
            List<TabInfo> tabs = WeNoteRoomDatabase.getInstance().tabInfoDao().getAll();
            Password password = WeNoteRoomDatabase.getInstance().passwordDao().getPassword();
            
            List<Backup> backups = LocalBackupRoomDatabase.getInstance().backupDao().getAll();
            if (backups.isEmpty()) {
                return true;
            }
            // Treats the first row returned by backupDao().getAll() as the latest backup, so the
            // result depends on that query's ordering.
            Backup lastBackup = backups.get(0);
            // Example: a backup taken 20 hours ago gives 72000000 ms, below 86400000, so false;
            // after 30 hours, 108000000 ms, the content comparison runs.
            if (System.currentTimeMillis() - lastBackup.getTimestamp() < UNIT_BACKUP_INTERVAL_DAYS) {
                return false;
            }
            
            String databaseFile = getBackupDatabaseFile(lastBackup);
    
            // These three reads open the stored backup database through DatabaseRegistry by file
            // path, not the live database.
            List<Note> lastBackupNotes = DatabaseRegistry.INSTANCE.getDatabase(databaseFile).noteDao().getAll();
            List<TabInfo> lastBackupTabs =  DatabaseRegistry.INSTANCE.getDatabase(databaseFile).tabInfoDao().getAll();
            Password lastBackupPassword = DatabaseRegistry.INSTANCE.getDatabase(databaseFile).passwordDao().getPassword();
            
            // Notes are compared pairwise by position with equalsForBackup, so the same notes in a
            // different order count as a change; tabs use List.equals, which is order-sensitive
            // too.
            if (!areNoteListsEqual(notes, lastBackupNotes)) {
                return true;
            }
            if (!tabs.equals(lastBackupTabs)) {
                return true;
            }
            // Null-aware password comparison: both null means unchanged, exactly one null means
            // changed, otherwise Password.equals decides.
            if (password == null) {
                return lastBackupPassword != null;
            }
            
            return !password.equals(lastBackupPassword);
            
        } catch (SQLiteException e) {
            Log.e("Utils", EMPTY, e);
            return false;
        }
    }
    
    
    /**
     * Packs one backup into wenote.zip inside the export directory: a local-backup database
     * holding the Backup row, a merged copy of the backup's database at Database/<id>/<id>, and
     * each distinct attachment and recording file under its folder name. This layout is what
     * importBackup reads back after unpacking. On success the zip and backup are posted to
     * getExportResult; on failure the databases used here are closed and the whole export
     * directory is deleted.
     */
    private static boolean exportBackup(@NonNull BackupViewModel model, @NonNull Backup backup) {
        synchronized (SyncWorker.getLock()) {
            
            if (!isBackupDirectoryAvailable()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            String exportDirectory = getExportDirectory();
            String exportBackupDirectory = getExportDatabaseDir(backup);
            String baseExportDirectory = BackupDirectory.Export.get();
            String exportAttachmentDirectory = baseExportDirectory + BackupDirectory.Attachment.directory + File.separator;
            String exportRecordingDirectory = baseExportDirectory + BackupDirectory.Recording.directory + File.separator;
            String exportDatabaseDirectory = baseExportDirectory + BackupDirectory.Database.directory + File.separator;
            // Clears earlier export output first; all three paths lie under
            // BackupDirectory.Export, so stale files or an older zip never end up in this one.
            AppUtils.deleteRecursively(exportDirectory, false);
            AppUtils.deleteRecursively(exportBackupDirectory, false);
            AppUtils.deleteRecursively(baseExportDirectory, false);
            
            // Every folder that will receive a copied file is created up front, and any failure
            // stops before a database is written.
            if (!AppUtils.createParentDirs(exportDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(exportBackupDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(exportAttachmentDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(exportRecordingDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(exportDatabaseDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            
            String exportLocalBackupPath = getExportLocalBackupPath();
            String backupDatabaseFile = getBackupDatabaseFile(backup);
            String exportDatabaseFile = getExportDatabaseFile(backup);
            boolean success = false;
            try {
                // Writes the Backup row into the export's local-backup database; importBackup
                // later requires this database to hold exactly one row.
                BackupRepository2.INSTANCE.insertBackup(exportLocalBackupPath, backup);
                List<AppUtils.FileEntry> fileEntries = new ArrayList<>();
                
                // The second argument is the path inside the zip; this file sits at the zip root
                // as local-backup.
                fileEntries.add(AppUtils.FileEntry.of(new File(getExportLocalBackupPath()), LOCAL_BACKUP));
                
                // The export database is built from the stored backup database by
                // DatabaseSync.mergeDatabases and zipped at Database folder plus <id>/<id>; for id
                // 7 the entry ends in 7/7, the same relative path that getImportDatabaseFile
                // builds under the import directory for id 7.
                DatabaseSync.mergeDatabases(backupDatabaseFile, exportDatabaseFile);
                fileEntries.add(AppUtils.FileEntry.of(new File(exportDatabaseFile),
                        BackupDirectory.Database.directory + File.separator + backup.getId() + File.separator + backup.getId()));
                
                AttachmentStore attachmentStore = AttachmentStore.forDatabase(backupDatabaseFile);
                // Several rows can share one file name; remembering names already handled keeps
                // the file from being copied again and the zip from getting a repeated entry.
                Set<String> header = new HashSet<>();
                for (Attachment attachment : attachmentStore.getAll()) {
                    String name = attachment.getName();
                    if (header.contains(name)) {
                        continue;
                    }
                    header.add(name);
                    File inputFile = new File(attachment.getPath());
                    File outputFile = new File(exportAttachmentDirectory + name);
                    // The output path is checked for leaving the export folder before copying; a
                    // rejected or failed copy aborts the export, and the finally then deletes the
                    // export directory.
                    if (!isInsideDirectory(outputFile, exportAttachmentDirectory)
                            || !DriveSync.copyFile(inputFile, outputFile)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                    fileEntries.add(AppUtils.FileEntry.of(outputFile, BackupDirectory.Attachment.directory + File.separator + name));
                }
                
                
                RecordingStore recordingStore = RecordingStore.forDatabase(backupDatabaseFile);
                Set<String> headerRecording = new HashSet<>();
                // Same de-duplicated copy for recordings, with its own name set because recordings
                // go to a separate folder.
                for (Recording recording : recordingStore.getAll()) {
                    String name = recording.getName();
                    if (headerRecording.contains(name)) {
                        continue;
                    }
                    headerRecording.add(name);
                    File inputFile = new File(recording.getPath());
                    File outputFile = new File(exportRecordingDirectory + name);
                    if (!isInsideDirectory(outputFile, exportRecordingDirectory)
                            || !DriveSync.copyFile(inputFile, outputFile)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                    fileEntries.add(AppUtils.FileEntry.of(outputFile, BackupDirectory.Recording.directory + File.separator + name));
                }
                
                // All three databases are closed before zipFiles reads their files from disk.
                NamedBackupDatabaseRegistry.INSTANCE.closeDatabase(exportLocalBackupPath);
                DatabaseRegistry.INSTANCE.closeDatabase(backupDatabaseFile);
                DatabaseRegistry.INSTANCE.closeDatabase(exportDatabaseFile);
                
                // zipFiles returns null on failure; the target is always the fixed wenote.zip
                // path, which the cleanup at the start of this method had removed.
                File zipFile = AppUtils.zipFiles(fileEntries, getExportZipFile());
                if (zipFile == null) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.export_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                // postValue is used because this runs on the executor thread; observers receive
                // the zip file paired with the backup it was made from.
                model.getExportResult().postValue(androidx.core.util.Pair.create(zipFile, backup));
                success = zipFile != null;
                return success;
                
            } finally {
                // The exported zip file is kept on success.
                if (!success) {
                    // On failure the databases are closed here as well, because an early return
                    // can happen before the closes above; deleting the export directory removes
                    // copied files and any partial zip.
                    NamedBackupDatabaseRegistry.INSTANCE.closeDatabase(exportLocalBackupPath);
                    DatabaseRegistry.INSTANCE.closeDatabase(backupDatabaseFile);
                    DatabaseRegistry.INSTANCE.closeDatabase(exportDatabaseFile);
                    AppUtils.deleteFile(BackupDirectory.Export.get());
                }
            }
        }
    }
    
    /**
     * Imports a backup from the given uri asynchronously.
     */
    public static void importBackupAsync(@NonNull BackupViewModel model, @NonNull Uri uri) {
        // setValue must run on the main thread; the import runs on the executor and the flag is
        // reset with postValue in the finally. Unlike the restore wrappers, success does not mark
        // a sync as required.
        model.getStatus().setValue(true);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                boolean success = importBackup(model, uri);
                AppUtils.logEvent("Utils", "importNowAsync", Boolean.toString(success));
            } finally {
                model.getStatus().postValue(false);
            }
        });
    }
    
    /**
     * Starts backup action asynchronously.
     */
    static void backupAsync(@NonNull BackupViewModel model, @NonNull Backup.Type type) {
        // Same busy-flag pattern around performBackup; the type ends up on the Backup row that
        // performBackup creates.
        model.getStatus().setValue(true);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                boolean success = performBackup(model, type);
                AppUtils.logEvent("Utils", "backupNowAsync", Boolean.toString(success));
            } finally {
                model.getStatus().postValue(false);
            }
        });
    }
    
    /**
     * Exports the given backup into a zip file asynchronously.
     */
    public static void exportAsync(@NonNull BackupViewModel model, @NonNull Backup backup) {
        // Same busy-flag pattern around exportBackup; the zip reaches callers through the model's
        // export result, not through this method.
        model.getStatus().setValue(true);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                boolean success = exportBackup(model, backup);
                AppUtils.logEvent("Utils", "exportNowAsync", Boolean.toString(success));
            } finally {
                model.getStatus().postValue(false);
            }
        });
    }
    
    /**
     * Copies selected notes from a backup into the live database as new notes. Each note is copied
     * without its uuid, and each attachment and recording file is copied under a fresh random name
     * into the live folders; entries without a file extension or whose copy fails are dropped from
     * the new note. A note counts as restored only when nothing was dropped. Missing tab labels
     * become new custom tabs, the affected note lists are re-sorted, and the message reports
     * restored and failed counts.
     */
    private static boolean restoreNotes(@NonNull StatusViewModel model,
                                        @NonNull List<Note> notes) {
        synchronized (SyncWorker.getLock()) {
            if (!isBackupDirectoryAvailable()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.hasExternalStorage()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            
            // These flags record which note groups were touched, so after the loop only those
            // groups have their order recomputed.
            boolean containsArchived = false;
            boolean containsTrashed = false;
            boolean containsNotArchivedOrTrashed = false;
            int numSuccess = 0;
            for (Note srcNote : notes) {
                if (srcNote.getPlainNote().isArchived()) {
                    containsArchived = true;
                } else if (srcNote.getPlainNote().isTrashed()) {
                    containsTrashed = true;
                } else {
                    containsNotArchivedOrTrashed = true;
                }
                Note newNote = new Note();
                DatabaseSync.copyNoteWithoutUuid(srcNote, newNote);
                
                List<Attachment> srcAttachments = newNote.getAttachments();
                List<Attachment> dstAttachments = new ArrayList<>();
                if (!srcAttachments.isEmpty()) {
                    // The live attachment folder is created only when there is something to copy;
                    // its result is ignored, and a missing folder shows up as failed copies
                    // instead.
                    AppUtils.createParentDirs(UserDataDirectory.Attachment.get());
                }
                Set<String> usedAttachmentNames = new HashSet<>();
                for (Attachment srcAttachment : srcAttachments) {
                    String srcPath = srcAttachment.getPath();
                    String extension = FilenameUtils.getExtension(srcAttachment.getName());
                    // An attachment whose name has no extension is skipped, which makes
                    // dstAttachments shorter than srcAttachments and so the note is not counted as
                    // restored.
                    if (AppUtils.isBlank(extension)) {
                        continue;
                    }
                    String name;
                    // Draws random names until one is unused both in AttachmentFileRepository and
                    // among names already chosen for this note; e.g. a source named photo.jpg
                    // becomes a random uuid followed by .jpg.
                    do {
                        name = AppUtils.randomUuid() + "." + extension;
                    } while (AttachmentFileRepository.INSTANCE.exists(name)
                            || usedAttachmentNames.contains(name));
                    
                    usedAttachmentNames.add(name);
                    String targetPath = UserDataDirectory.Attachment.get() + name;
                    // A failed copy drops only this attachment; the note itself is still inserted.
                    if (!DriveSync.copyFile(new File(srcPath), new File(targetPath))) {
                        continue;
                    }
                    // The source Attachment object is renamed and repointed at the new copy, then
                    // kept for the new note.
                    srcAttachment.setName(name);
                    srcAttachment.setPath(targetPath);
                    dstAttachments.add(srcAttachment);
                }
                newNote.setAttachments(dstAttachments);
                
                List<Recording> srcRecordings = newNote.getRecordings();
                List<Recording> dstRecordings = new ArrayList<>();
                if (!srcRecordings.isEmpty()) {
                    AppUtils.createParentDirs(UserDataDirectory.Recording.get());
                }
                // The same set is reused for recordings after clearing, so names chosen for
                // attachments do not block recording names.
                usedAttachmentNames.clear();
                for (Recording srcRecording : srcRecordings) {
                    String srcPath = srcRecording.getPath();
                    String extension = FilenameUtils.getExtension(srcRecording.getName());
                    if (AppUtils.isBlank(extension)) {
                        continue;
                    }
                    String name;
                    do {
                        name = AppUtils.randomUuid() + "." + extension;
                    } while (WeNoteDaoAccessor.INSTANCE.hasSyncRecord(name)
                            || usedAttachmentNames.contains(name));
                    
                    usedAttachmentNames.add(name);
                    String targetPath = UserDataDirectory.Recording.get() + name;
                    if (!DriveSync.copyFile(new File(srcPath), new File(targetPath))) {
                        continue;
                    }
                    srcRecording.setName(name);
                    srcRecording.setPath(targetPath);
                    dstRecordings.add(srcRecording);
                }
                newNote.setRecordings(dstRecordings);
                
                
                
                // One timestamp is shared by the note and any tab created for its label.
                long timestamp = System.currentTimeMillis();
                newNote.getPlainNote().setSyncedTimestamp(timestamp);
                
                String tabLabel = newNote.getPlainNote().getLabel();
        
                // A tab is created only for a non-blank label with no existing tab of that name.
                // Its color index follows the last visible tab's: with a color list of length 10,
                // index 9 wraps to 0, and when no color is set the new tab starts at 0. The list
                // is then sorted and reordered so the new tab is saved together with fresh order
                // entries for all tabs.
                if (!AppUtils.isBlank(tabLabel) && !TabInfoRepository.INSTANCE.existsByName(tabLabel)) {
                    List<TabInfo> tabs = TabInfoRepository.INSTANCE.getAllTabInfos();
                    
                    int lastThemeCode = AppUtils.lastVisibleTabColorIndex(tabs);
                    int tabCode = ThemeHelper.isNoneSet(lastThemeCode)
                            ? 0
                            : (lastThemeCode + 1) % TabInfo.getColorsAttrsLength();
                    TabInfo newTab = TabInfo.newInstance(TabInfo.Type.Custom, tabLabel, tabCode, 0, -1);
                    newTab.setSyncedTimestamp(timestamp);
                    tabs.add(newTab);
                    AppUtils.sortTabs(tabs);
    
                    List<TabOrderEntry> entries = AppUtils.reorderTabs(tabs);
                    TabInfoRepository.INSTANCE.updateTabInfoWithOrders(newTab, entries);
                }
                
                // For a trashed note this also resets the trashed time to now, so its time in the
                // trash starts from the restore.
                markNoteSynced(newNote);
                WeNoteRoomDatabase.getInstance().noteDao().insert(newNote);
    
                // Example: a note with 3 attachments where one had no extension keeps 2 of 3, so
                // it is inserted but not counted.
                if (dstAttachments.size() == srcAttachments.size()
                        && dstRecordings.size() == srcRecordings.size()) {
                    numSuccess++;
                }
            }
            
            // Re-sorting runs once after the loop instead of per note, and updateNoteOrders is
            // skipped when sortNotes returns no entries.
            if (containsArchived) {
                List<Note> archivedNotes = NoteRepository2.INSTANCE.getUnfiledNotes();
                List<TabOrderEntry> archivedEntries =
                        AppUtils.sortNotes(archivedNotes, WeNoteOptions.INSTANCE.getArchiveSortInfo());
                if (!archivedEntries.isEmpty()) {
                    NoteRepository2.INSTANCE.updateNoteOrders(archivedEntries);
                }
            }
            if (containsTrashed) {
                List<Note> trashedNotes = NoteRepository2.INSTANCE.getLockedNotes();
                List<TabOrderEntry> trashEntries =
                        AppUtils.sortNotes(trashedNotes, WeNoteOptions.INSTANCE.getTrashSortInfo());
                if (!trashEntries.isEmpty()) {
                    NoteRepository2.INSTANCE.updateNoteOrders(trashEntries);
                }
            }
            if (containsNotArchivedOrTrashed) {
                List<Note> normalNotes = NoteRepository2.INSTANCE.getArchivedNotes();
                List<TabOrderEntry> entries2 =
                        AppUtils.sortNotes(normalNotes, WeNoteOptions.INSTANCE.getNotesSortInfo());
                if (!entries2.isEmpty()) {
                    NoteRepository2.INSTANCE.updateNoteOrders(entries2);
                }
            }
            
            // Example: 5 notes with 3 counted gives error 2 and the combined template filled with
            // 3 and 2; 5 of 5 uses restore_template. numSuccess also serves as the plural
            // quantity. Zero counted reports restore_failed and returns false, even though notes
            // may already have been inserted.
            if (numSuccess > 0) {
                int error = notes.size() - numSuccess;
                String msg;
                if (error > 0) {
                    msg = WeNoteApplication.getInstance().getResources()
                            .getQuantityString(R.plurals.restore_success_and_failed_template,
                                    numSuccess, numSuccess, error);
                } else {
                    msg = WeNoteApplication.getInstance().getResources()
                            .getQuantityString(R.plurals.restore_template, numSuccess, numSuccess);
                }
                model.getMessage().setValue(msg);
                return true;
            } else {
                String msg = WeNoteApplication.getInstance().getString(R.string.restore_failed);
                model.getMessage().setValue(msg);
                return false;
            }
        }
    }
    
    public static void restoreNotesAsync(@NonNull StatusViewModel model, @NonNull List<Note> notes) {
        // Uses the model's loading flag, set on the calling thread and posted back to false from
        // the executor; a successful restore marks a sync as required.
        model.getLoading().setValue(true);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                boolean success = restoreNotes(model, notes);
                if (success) {
                    WeNoteOptions.setSyncRequired(true);
                }
                AppUtils.logEvent("Utils", "restoreAsync", Boolean.toString(success));
            } finally {
                model.getLoading().postValue(false);
            }
        });
    }
    
    /**
     * Marks the note as synced, and updates its trashed timestamp if it is trashed.
     */
    public static void markNoteSynced(@NonNull Note note) {
        // The synced and trashed timestamps receive the same value.
        long timestamp = System.currentTimeMillis();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setSyncedTimestamp(timestamp);
        if (plainNote.isTrashed()) {
            plainNote.setTrashedTimestamp(timestamp);
        }
    }
    
    /**
     * Backs up attachments, recordings and database to the backup directory.
     */
    public static boolean performBackup(@NonNull BackupViewModel model, @NonNull Backup.Type action) {
        // Copies live attachment and recording files into the shared backup folders, skipping
        // names already present, so a file shared by several backups is stored once. A Backup row
        // is inserted to obtain an id, the live data is pushed into the database file at
        // Database/<id>/<id>, that file's stored directories are repointed to the backup folders,
        // and the row is written again with note count and total size. Both model.insertBackup
        // calls run inside a transaction on LocalBackupRoomDatabase that is committed only after
        // the second one.
        synchronized (SyncWorker.getLock()) {
            if (!isBackupDirectoryAvailable()) {
                String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            String backupAttachmentDirectory = BackupDirectory.Attachment.get();
            String backupRecordingDirectory = BackupDirectory.Recording.get();
            String backupDatabaseDirectory = BackupDirectory.Database.get();
            
            if (!AppUtils.createParentDirs(backupAttachmentDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(backupRecordingDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            if (!AppUtils.createParentDirs(backupDatabaseDirectory)) {
                String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                model.getMessage().setValue(msg);
                return false;
            }
            Backup backup = null;
            boolean success = false;
            try {
                // Copy files and count size
                long attachmentSize = 0L;
                String attachmentDirectory = UserDataDirectory.Attachment.get();
                File[] attachmentFiles = new File(attachmentDirectory).listFiles();
                if (attachmentFiles != null) {
                    for (File sourceFile : attachmentFiles) {
                        // Only names AttachmentFiles accepts and files that are not orphans are
                        // backed up; a file already in the backup folder is not copied again, yet
                        // its length still counts. Example: files of 1000 and 3000 bytes where the
                        // first already exists copy only the second and give attachmentSize 4000.
                        if (AttachmentFiles.isAttachmentFileName(sourceFile.getName())) {
                            if (!AttachmentFiles.isOrphan(sourceFile)) {
                                File targetFile = new File(backupAttachmentDirectory + sourceFile.getName());
                                if (!targetFile.exists()) {
                                    if (!DriveSync.copyFile(sourceFile, targetFile)) {
                                        String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                                        model.getMessage().setValue(msg);
                                        return false;
                                    }
                                }
                                attachmentSize += targetFile.length();
                            }
                        }
                    }
                }
                long recordingSize = 0L;
                String recordingDirectory = UserDataDirectory.Recording.get();
                File[] recordingFiles = new File(recordingDirectory).listFiles();
                if (recordingFiles != null) {
                    for (File sourceFile : recordingFiles) {
                        // Same pass for recordings, limited to m4a file names that are not
                        // orphans.
                        if (RecordingUtils.isM4aFileName(sourceFile.getName())) {
                            if (!RecordingUtils.isOrphan(sourceFile)) {
                                File targetFile = new File(backupRecordingDirectory + sourceFile.getName());
                                if (!targetFile.exists()) {
                                    if (!DriveSync.copyFile(sourceFile, targetFile)) {
                                        String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                                        model.getMessage().setValue(msg);
                                        return false;
                                    }
                                }
                                recordingSize += targetFile.length();
                            }
                        }
                    }
                }
                
                // Count and size start at 0 and are filled in once the database file exists; the
                // first insert only supplies the id that names the database directory.
                backup = new Backup(action, 0, 0, System.currentTimeMillis());
                
                RoomDatabase db = LocalBackupRoomDatabase.getInstance();
                db.beginTransaction();
                try {
                    long id = model.insertBackup(backup);
                    // A non-positive id means the insert did not produce a row; returning here
                    // leaves the transaction uncommitted.
                    if (AppUtils.isPositive(id)) {
                        backup.setId(id);
                    } else {
                        String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                    String backupDatabaseDir = getBackupDatabaseDir(backup);
                    // A leftover directory for this id is cleared before the new database is
                    // written into it.
                    AppUtils.deleteRecursively(backupDatabaseDir, false);
                    if (!AppUtils.createParentDirs(backupDatabaseDir)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                    String databaseFile = getBackupDatabaseFile(backup);
                    DatabaseSync.pushDatabase(databaseFile, false);
    
                    // Update directories
                    AttachmentStore.forDatabase(databaseFile).updateDirectory(BackupDirectory.Attachment.get());
                    // Repoints the stored attachment and recording directories in the new database
                    // to the backup folders; restoreFromBackup and exportBackup later read files
                    // through these rows' getPath().
                    RecordingStore.forDatabase(databaseFile).updateDirectory(BackupDirectory.Recording.get());
                    
                    int numNotes = NoteRepository2.INSTANCE.countNotes(databaseFile);
                    File db2 = new File(databaseFile);
                    long databaseSize = db2.length();
                    
                    
                    // Example: 4000 bytes of attachments, 500 bytes of recordings and a 20000-byte
                    // database give 24500. Shared files count toward every backup that uses them,
                    // so the sizes of several backups can add up to more than the folders hold.
                    long total = attachmentSize + recordingSize + databaseSize;
                    backup.setCount(numNotes);
                    backup.setSize(total);
                    // Second write of the same row, now carrying its id, count and size, inside
                    // the still-open transaction.
                    model.insertBackup(backup);
                    
                    db.setTransactionSuccessful();
                    
                    success = true;
                    
                } finally {
                    // Without setTransactionSuccessful, endTransaction rolls back every write made
                    // in this transaction.
                    db.endTransaction();
                }
                String msg = WeNoteApplication.getInstance().getString(R.string.backup_success);
                model.getMessage().setValue(msg);
                return true;
                
            } finally {
                // On failure, a backup that got an id has its database closed and its directory
                // deleted, then the orphan cleanups run for attachment and recording files.
                if (!success) {
                    if (backup != null && AppUtils.isPositive(backup.getId())) {
                        String backupDatabaseDir = getBackupDatabaseDir(backup);
                        String databaseFile = getBackupDatabaseFile(backup);
                        DatabaseRegistry.INSTANCE.closeDatabase(databaseFile);
                        AppUtils.deleteFile(backupDatabaseDir);
                    }
                    
                    AttachmentFiles.deleteOrphanAttachments();
                    RecordingUtils.deleteOrphanBackups();
                    
                }
            }
        }
    }
    
    /**
     * Order-sensitive: equal elements in different positions make the lists unequal, and two empty
     * lists are equal. Elements are compared with equalsForBackup, not equals.
     */
    public static boolean areRecordingListsEqual(@NonNull List<Recording> recordings1,
                                                 @NonNull List<Recording> recordings2) {
        int size = recordings1.size();
        if (size != recordings2.size()) {
            return false;
        }
        for (int i = 0; i < size; ++i) {
            if (!recordings1.get(i).equalsForBackup(recordings2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    @NonNull
    private static String getExportDatabaseFile(@NonNull Backup backup) {
        // Database file inside the export tree, named by the id within a folder of the same id;
        // requireTrue rejects a backup without a positive id.
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        return getExportDatabaseDir(backup) + id;
    }
    
    
    @NonNull
    public static String getBackupDatabaseFile(@NonNull Backup backup) {
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        return getBackupDatabaseDir(backup) + id;
    }
    
    
    public static void scheduleBackupWork() {
        // Cancelling first means repeated calls leave at most one request enqueued by this method,
        // and turning the option off removes it without enqueuing a new one.
        cancelBackupWork();
        
        if (!WeNoteOptions.isAutoBackup()) {
            return;
        }
        
        // The period is 36 hours, given in milliseconds to match the unit argument.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackupWorker.class,
                BACKUP_INTERVAL_DAYS, TimeUnit.MILLISECONDS)
                .addTag(BACKUP_WORK_NAME)
                .build();
        WorkManager.getInstance().enqueue(request);
    }
    
    @NonNull
    private static String getImportDatabaseFile(@NonNull Backup backup) {
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        return getImportDatabaseDir(backup) + id;
    }
    
    @NonNull
    private static String getImportDatabaseDir(@NonNull Backup backup) {
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        String importDirectory = BackupDirectory.Import.get();
        return importDirectory + BackupDirectory.Database.directory + File.separator + id + File.separator;
    }
    
    /**
     * Imports a zip made by exportBackup as a new manual backup. The uri content is copied to a
     * temp file and unpacked into the import directory; the single Backup row in its local-backup
     * database supplies count and size for a new row with a fresh id and the current time. The
     * unpacked database is copied from the source id's path to the new id's path, unpacked
     * attachments and recordings join the shared backup folders unless that name exists, and the
     * copied database's directories are repointed. One transaction on the local-backup database
     * covers the new row and is committed only at the end.
     */
    private static boolean importBackup(@NonNull BackupViewModel model, @Nullable Uri uri) {
        synchronized (SyncWorker.getLock()) {
            if (uri != null) {
                // A uri without an extension is rejected; the extension is reused as the temp
                // file's suffix.
                String extension = AppUtils.getFileExtension(uri);
                if (AppUtils.isBlank(extension)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!isBackupDirectoryAvailable()) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                
                String importDirectory = getImportDirectory();
                String importLocalBackupPath = getImportLocalBackupPath();
                String exportAttachmentDirectory = importDirectory + BackupDirectory.Attachment.directory + File.separator;
                String exportRecordingDirectory = importDirectory + BackupDirectory.Recording.directory + File.separator;
                String backupAttachmentDirectory = BackupDirectory.Attachment.get();
                String backupRecordingDirectory = BackupDirectory.Recording.get();
                String backupDatabaseDirectory = BackupDirectory.Database.get();
                // Clears the import directory so files from an earlier import do not mix with this
                // zip's contents.
                AppUtils.deleteRecursively(importDirectory, false);
                
                if (!AppUtils.createParentDirs(importDirectory)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!AppUtils.createParentDirs(backupAttachmentDirectory)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!AppUtils.createParentDirs(backupRecordingDirectory)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                if (!AppUtils.createParentDirs(backupDatabaseDirectory)) {
                    String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                    model.getMessage().setValue(msg);
                    return false;
                }
                
                
                File localBackupZipFile = null;
                Backup importedBackup = null;
                boolean success = false;
                LocalBackupRoomDatabase db = LocalBackupRoomDatabase.getInstance();
                try {
                    db.beginTransaction();
                    try {
                        // File.createTempFile creates the file in the default temp directory and
                        // requires a prefix of at least three characters; on IOException the
                        // variable stays null and the import fails just below.
                        localBackupZipFile = File.createTempFile(AppUtils.getFixedUuid(), "." + extension);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (localBackupZipFile == null) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    // deleteOnExit is only a fallback; the finally below deletes the file
                    // directly.
                    localBackupZipFile.deleteOnExit();
                    
                    InputStream iput = null;
                    FileOutputStream output = null;
                    try {
                        try {
                            iput = WeNoteApplication.getInstance().getContentResolver().openInputStream(uri);
                            output = new FileOutputStream(localBackupZipFile);
                            
                            byte[] buffer = new byte[BUFFER_SIZE];
                            // Copies in BUFFER_SIZE chunks until read returns -1; an IOException
                            // is only logged, leaving whatever was written for extractZipFile to
                            // handle.
                            while (true) {
                                int c = iput.read(buffer);
                                if (c == -1) {
                                    break;
                                }
                                output.write(buffer, 0, c);
                            }
                        } catch (IOException e) {
                            Log.e("Utils", BackupUtils.EMPTY, e);
                        }
                    } finally {
                        // Both streams are closed whether opening or copying failed, output first.
                        AppUtils.closeQuietly(output);
                        AppUtils.closeQuietly(iput);
                    }
                    
                    if (!DriveSync.extractZipFile(localBackupZipFile, importDirectory)) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                    List<Backup> backupList = BackupRepository2.INSTANCE.getBackups(importLocalBackupPath);
                    // exportBackup writes one row into a freshly cleared local-backup database, so
                    // any other count means the zip is not such an export and the import stops.
                    if (backupList.size() != 1) {
                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    Backup from = backupList.get(0);
                    // Only count and size come from the source; the type becomes Manual, the
                    // timestamp is the import time and the id comes from this insert.
                    importedBackup = new Backup(Backup.Type.Manual, from.getCount(), from.getSize(), System.currentTimeMillis());
                    long id = db.backupDao().insert(importedBackup);
                    importedBackup.setId(id);
                    
                    if (AppUtils.isPositive(importedBackup.getId())) {
                        // Example: a source exported with id 7 and inserted here as id 12 is
                        // copied from the import directory's Database folder plus 7/7 to the
                        // backup Database folder plus 12/12.
                        String sourceDatabaseFile = getImportDatabaseFile(from);
                        String backupDatabaseDir = getBackupDatabaseDir(importedBackup);
                        String targetDatabaseFile = getBackupDatabaseFile(importedBackup);
                        AppUtils.deleteRecursively(backupDatabaseDir, false);
                        if (!AppUtils.createParentDirs(backupDatabaseDir)) {
                            String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                            model.getMessage().setValue(msg);
                            return false;
                        }
                        
                        
                        if (!DriveSync.copyFile(new File(sourceDatabaseFile), new File(targetDatabaseFile))) {
                            String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                            model.getMessage().setValue(msg);
                            return false;
                        }
                        
                        // Every unpacked file is considered, without the name checks performBackup
                        // applies; files whose names already exist in the shared backup folders
                        // are kept as they are.
                        File[] attachmentFiles = new File(exportAttachmentDirectory).listFiles();
                        if (attachmentFiles != null) {
                            for (File sourceFile : attachmentFiles) {
                                File targetFile = new File(backupAttachmentDirectory + sourceFile.getName());
                                if (!targetFile.exists()) {
                                    if (!DriveSync.copyFile(sourceFile, targetFile)) {
                                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                                        model.getMessage().setValue(msg);
                                        return false;
                                    }
                                }
                            }
                        }
                        
                        File[] recordingFiles = new File(exportRecordingDirectory).listFiles();
                        if (recordingFiles != null) {
                            for (File sourceFile : recordingFiles) {
                                File targetFile = new File(backupRecordingDirectory + sourceFile.getName());
                                if (!targetFile.exists()) {
                                    if (!DriveSync.copyFile(sourceFile, targetFile)) {
                                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                                        model.getMessage().setValue(msg);
                                        return false;
                                    }
                                }
                            }
                        }
    
                        // Update directories
                        AttachmentStore.forDatabase(targetDatabaseFile).updateDirectory(BackupDirectory.Attachment.get());
                        // Repoints the copied database's attachment and recording rows to this
                        // device's backup folders, since the stored paths came from wherever the
                        // export was made.
                        RecordingStore.forDatabase(targetDatabaseFile).updateDirectory(BackupDirectory.Recording.get());
                        
                        // Commit happens only after the database copy, every file copy and both
                        // directory updates succeeded.
                        db.setTransactionSuccessful();
                        
                        success = true;
                    } else {
                        String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                        model.getMessage().setValue(msg);
                        return false;
                    }
                    
                } finally {
                    // Runs on every exit: an uncommitted insert is rolled back, the temp zip is
                    // deleted, and the unpacked local-backup database is closed before the import
                    // directory holding it is deleted.
                    db.endTransaction();
                    if (localBackupZipFile != null) {
                        localBackupZipFile.delete();
                    }
                    NamedBackupDatabaseRegistry.INSTANCE.closeDatabase(importLocalBackupPath);
                    AppUtils.deleteFile(importDirectory);
                    // On failure the new backup's database directory is removed if an id was
                    // assigned, and the orphan cleanups run for files copied into the shared
                    // folders.
                    if (!success) {
                        if (importedBackup != null && AppUtils.isPositive(importedBackup.getId())) {
                            String backupDatabaseDir = getBackupDatabaseDir(importedBackup);
                            String databaseFile = getBackupDatabaseFile(importedBackup);
                            DatabaseRegistry.INSTANCE.closeDatabase(databaseFile);
                            AppUtils.deleteFile(backupDatabaseDir);
                        }
                        AttachmentFiles.deleteOrphanAttachments();
                        RecordingUtils.deleteOrphanBackups();
                    }
                }
                String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_success);
                model.getMessage().setValue(msg);
                return true;
            } else {
                // A null uri fails at once with the same failure message.
                String msg = WeNoteApplication.getInstance().getString(R.string.import_backup_failed);
                model.getMessage().setValue(msg);
                return false;
            }
        }
    }
    
    public static boolean areAttachmentListsEqual(@NonNull List<Attachment> attachments1,
                                                  @NonNull List<Attachment> attachments2) {
        // Same positional comparison as areRecordingListsEqual, using Attachment.equalsForBackup.
        int size = attachments1.size();
        if (size != attachments2.size()) {
            return false;
        }
        for (int i = 0; i < size; ++i) {
            if (!attachments1.get(i).equalsForBackup(attachments2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    public static void cancelBackupWork() {
        // Cancels by tag, which covers every request scheduleBackupWork enqueued.
        final WorkManager workManager = WorkManager.getInstance();
        workManager.cancelAllWorkByTag(BACKUP_WORK_NAME);
    }
    /**
     * Per-backup directory: the Database folder, then the id, then a separator;
     * getBackupDatabaseFile appends the id again to name the file inside it.
     */
    public static String getBackupDatabaseDir(@NonNull Backup backup) {
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        return BackupDirectory.Database.get() + id + File.separator;
    }
    
    
    /**
     * Used by needsAutoBackup; order matters, sizes must match, and elements are compared with
     * Note.equalsForBackup.
     */
    private static boolean areNoteListsEqual(@NonNull List<Note> notes1, 
                                             @NonNull List<Note> notes2) {
        int size = notes1.size();
        if (size != notes2.size()) {
            return false;
        }
        for (int i = 0; i < size; ++i) {
            if (!notes1.get(i).equalsForBackup(notes2.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Export-side counterpart of getBackupDatabaseDir; exportBackup clears and creates it, and the
     * database inside is zipped under the same relative path.
     */
    private static String getExportDatabaseDir(@NonNull Backup backup) {
        long id = backup.getId();
        AppUtils.requireTrue(AppUtils.isPositive(id));
        String exportDirectory = BackupDirectory.Export.get();
        return exportDirectory + BackupDirectory.Database.directory + File.separator + id + File.separator;
    }
}
