package com.meltevia.wenote.repository;

import com.meltevia.wenote.model.Recording;

import java.util.List;

/**
 * The recordings of the notes database in one file (a local backup or an export copy), opened
 * through DatabaseRegistry.
 */
public final class RecordingStore {
    private final String databaseFile;

    private RecordingStore(String databaseFile) {
        this.databaseFile = databaseFile;
    }

    public static RecordingStore forDatabase(String databaseFile) {
        return new RecordingStore(databaseFile);
    }

    private RecordingDao recordingDao() {
        return DatabaseRegistry.INSTANCE.getDatabase(databaseFile).recordingDao();
    }

    public List<Recording> getAll() {
        return recordingDao().getAllRecordings();
    }

    /**
     * Points every recording's path at directory + its file name.
     */
    public void updateDirectory(String directory) {
        recordingDao().prefixRecordingNames(directory);
    }

    public boolean hasRecording(String name) {
        return recordingDao().existsByName(name);
    }
}
