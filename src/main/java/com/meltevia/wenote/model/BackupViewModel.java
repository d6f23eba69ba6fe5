/*
 * Connects the backup screen to BackupRepository2: the backup list is observed from the
 * repository, and writes are passed straight to it. The status, message and export-result holders
 * are created empty here and never set by this class, so callers both post to them and observe
 * them.
 */
package com.meltevia.wenote.model;

import androidx.core.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meltevia.wenote.MutableEvent;
import com.meltevia.wenote.repository.BackupRepository2;

import java.io.File;
import java.util.List;

public class BackupViewModel extends ViewModel {
    /**
     * Fetched once when the ViewModel is built, so every getBackups call hands back this same
     * observable.
     */
    private final LiveData<List<Backup>> backups = BackupRepository2.INSTANCE.observeBackups();
    private final MutableLiveData<Boolean> status = new MutableLiveData<>();
    private final MutableEvent<String> message = new MutableEvent<>();
    private final MutableLiveData<Pair<File, Backup>> exportResult = new MutableLiveData<>();
    public void saveBackup(Backup backup) {
        BackupRepository2.INSTANCE.saveBackupAsync(backup);
    }

    /**
     * The only write here whose result comes back to the caller; the other two use the
     * repository's Async methods and return nothing.
     */
    public long insertBackup(Backup backup) {
        return BackupRepository2.INSTANCE.insertBackup(backup);
    }

    public void clearBackups() {
        BackupRepository2.INSTANCE.deleteAllBackupsAsync();
    }

    public LiveData<List<Backup>> getBackups() {
        return backups;
    }

    public MutableLiveData<Boolean> getStatus() {
        return status;
    }

    public MutableEvent<String> getMessage() {
        return message;
    }

    public MutableLiveData<Pair<File, Backup>> getExportResult() {
        return exportResult;
    }
}
