/*
 * Holds one reusable UPDATE that archives a plain_note row, clears its trashed flag and trashed
 * timestamp, and rewrites its pinning, reminder, sticky and sync columns.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ArchiveNoteStatement extends SharedSQLiteStatement {
    ArchiveNoteStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        // Values bind by position: pinned is 1, the eight reminder columns are 2 to 9, sticky is
        // 10, sticky_icon is 11, synced_timestamp is 12 and the row id is 13.
        return "UPDATE plain_note SET archived = 1, trashed = 0, pinned = ?, reminder_type = ?, reminder_repeat = ?, reminder_timestamp = ?, reminder_end_timestamp = ?, reminder_active_timestamp = ?, reminder_last_timestamp = ?, reminder_repeat_frequency = ?, reminder_day_of_week_bitwise = ?, trashed_timestamp = 0, sticky = ?, sticky_icon = ?, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
