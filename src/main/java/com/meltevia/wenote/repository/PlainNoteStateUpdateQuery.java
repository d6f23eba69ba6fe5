/*
 * Gives Room one shared UPDATE statement for a single plain_note row, bound and run by id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

// Restores a plain note from the trash and rewrites its pin, reminder and sticky state.
class PlainNoteStateUpdateQuery extends SharedSQLiteStatement {
    final NoteDaoImpl noteDao;

    PlainNoteStateUpdateQuery(NoteDaoImpl noteDaoImpl2, RoomDatabase database) {
        super(database);
        this.noteDao = noteDaoImpl2;
    }

    @Override
    public String createQuery() {
        // Bind 13 placeholders in order: pinned at index 1 through synced_timestamp at 12, then
        // the row id at 13; trashed and trashed_timestamp are reset to 0 without binding.
        return "UPDATE plain_note SET trashed = 0, pinned = ?, reminder_type = ?, reminder_repeat = ?, reminder_timestamp = ?, reminder_end_timestamp = ?, reminder_active_timestamp = ?, reminder_last_timestamp = ?, reminder_repeat_frequency = ?, reminder_day_of_week_bitwise = ?, trashed_timestamp = 0, sticky = ?, sticky_icon = ?, synced_timestamp = ? WHERE id = ?";
    }
}
