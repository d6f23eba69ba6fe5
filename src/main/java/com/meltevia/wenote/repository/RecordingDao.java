/*
 * Abstract recording DAO. prefixRecordingNames reads every recording and writes prefix plus its
 * current name through updateRecordingName, which the implementation stores in the path column.
 */
package com.meltevia.wenote.repository;

import com.meltevia.wenote.model.Recording;

import java.util.List;

public abstract class RecordingDao {
    public abstract boolean existsByName(String name);

    public abstract List<Recording> getAllRecordings();

    public abstract void updateRecordingName(long recordingId, String path);

    public void prefixRecordingNames(String prefix) {
        List<Recording> recordings = getAllRecordings();
        for (Recording recording : recordings) {
            updateRecordingName(recording.getId(), prefix + recording.getName());
        }
    }
}
