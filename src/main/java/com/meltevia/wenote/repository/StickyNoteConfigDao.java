/*
 * Declares the storage operations for sticky note configs: a plain insert and one returning a
 * long, delete by id, and reads of one or all configs, either directly or as LiveData.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.StickyNoteConfig;

import java.util.List;

public abstract class StickyNoteConfigDao {

    public abstract void insert(StickyNoteConfig config);

    public abstract void deleteById(int id);

    public abstract LiveData<StickyNoteConfig> getLiveById(int id);

    public abstract List<StickyNoteConfig> getAllConfigs();

    public abstract LiveData<List<StickyNoteConfig>> getAllLive();

    public abstract long insertAndGetId(StickyNoteConfig config);
}
