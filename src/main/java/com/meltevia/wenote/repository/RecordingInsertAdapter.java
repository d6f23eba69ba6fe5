/*
 * Writes a Recording as a full row, replacing any row whose key conflicts.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Recording;

class RecordingInsertAdapter extends EntityInsertionAdapter<Recording> {
    final NoteDaoImpl dao;

    RecordingInsertAdapter(NoteDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Recording recording) {
        // Positions follow the column list in createQuery, ending with the owning plain note's id.
        statement.bindLong(1, recording.getId());
        // Path and name are the only values that may be NULL.
        if (recording.getPath() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, recording.getPath());
        }
        if (recording.getName() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, recording.getName());
        }
        statement.bindLong(4, recording.getLength());
        statement.bindLong(5, recording.getSize());
        statement.bindLong(6, recording.getPlainNoteId());
    }

    @Override
    public String createQuery() {
        // nullif stores an id of 0 as NULL, so a new recording does not write 0 as its id;
        // plain_note_id is bound as given, even when it is 0.
        return "INSERT OR REPLACE INTO `recording`(`id`,`path`,`name`,`length`,`size`,`plain_note_id`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }
}
