package com.meltevia.wenote.repository;

/**
 * Enum singleton. Each call looks up WeNoteRoomDatabase.instance() again.
 */
public enum WeNoteDaoAccessor {
    INSTANCE;

    public boolean hasSyncRecord(String key) {
        return WeNoteRoomDatabase.instance().syncRecordDao().exists(key);
    }

    public void addSyncRecord(String key) {
        WeNoteRoomDatabase.instance().syncRecordDao().insert(key);
    }
}
