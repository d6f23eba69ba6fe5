/*
 * Keeps the list of local backups and the files behind them: the main list lives in
 * LocalBackupRoomDatabase, while the dbFile overloads reach a list stored in a separate database
 * file through NamedBackupDatabaseRegistry. The async removals are queued on DatabaseSync's
 * single-thread executor and do their row deletion, database closing and file deletion inside one
 * Room transaction.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.backup.BackupDirectory;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.recording.RecordingUtils;

import java.util.List;

public enum BackupRepository2 {
    INSTANCE;

    public LiveData<List<Backup>> observeBackups() {
        return LocalBackupRoomDatabase.getInstance().backupDao().getAllLiveData();
    }

    /**
     * Runs on the calling thread and returns what the DAO insert returns; unlike the Async methods
     * it is not queued on the executor.
     */
    public long insertBackup(Backup backup) {
        return LocalBackupRoomDatabase.getInstance().backupDao().insert(backup);
    }

    public void deleteAllBackupsAsync() {
        DatabaseSync.getExecutor().execute(this::deleteAllBackups);
    }

    public void saveBackupAsync(final Backup backup) {
        DatabaseSync.getExecutor().execute(() -> saveBackup(backup));
    }

    /**
     * Every open backup database is closed before the Database, Attachment and Recording backup
     * directories are deleted, so no open handle points into a removed file. The file deletions
     * are not undone if the transaction rolls back.
     */
    private void deleteAllBackups() {
        LocalBackupRoomDatabase.getInstance().runInTransaction(() -> {
            LocalBackupRoomDatabase.getInstance().backupDao().deleteAll();
            DatabaseRegistry.INSTANCE.closeAll();
            AppUtils.deleteFile(BackupDirectory.Database.get());
            AppUtils.deleteFile(BackupDirectory.Attachment.get());
            AppUtils.deleteFile(BackupDirectory.Recording.get());
        });
    }

    /**
     * Removes one backup: its row, the open handle on its database file and its database
     * directory, then any backup attachment and recording files left without a backup.
     */
    public void saveBackup(final Backup backup) {
        LocalBackupRoomDatabase.getInstance().runInTransaction(() -> {
            LocalBackupRoomDatabase.getInstance().backupDao().delete(backup);
            String path = BackupUtils.getBackupDatabaseFile(backup);
            DatabaseRegistry.INSTANCE.closeDatabase(path);
            AppUtils.deleteFile(BackupUtils.getBackupDatabaseDir(backup));
            AttachmentFiles.deleteOrphanBackups();
            RecordingUtils.deleteOrphanBackups();
        });
    }

    /**
     * Inserts into the backup list kept in the file dbFile (an export's "local-backup"), opened
     * through NamedBackupDatabaseRegistry.
     */
    public long insertBackup(String dbFile, Backup backup) {
        return NamedBackupDatabaseRegistry.INSTANCE.getDatabase(dbFile).backupDao().insert(backup);
    }

    /**
     * The backup list kept in the file dbFile, newest first.
     */
    public List<Backup> getBackups(String dbFile) {
        return NamedBackupDatabaseRegistry.INSTANCE.getDatabase(dbFile).backupDao().getAll();
    }
}
