package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.Backup;

import java.util.List;

/**
 * Access to the backup table; lists come newest id first.
 */
public abstract class BackupDaoBase {
    public abstract long insert(Backup backup);

    public abstract List<Backup> getAll();

    public abstract void delete(Backup backup);

    public abstract LiveData<List<Backup>> getAllLiveData();

    public abstract void deleteAll();
}
