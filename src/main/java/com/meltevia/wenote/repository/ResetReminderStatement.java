/*
 * Shared UPDATE that zeroes all eight reminder columns of one plain_note row and stamps
 * synced_timestamp. It leaves pinned, sticky, archived and trashed as they are. Bind
 * synced_timestamp at index 1 and id at index 2.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ResetReminderStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;
    ResetReminderStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET reminder_type = 0, reminder_repeat = 0, reminder_timestamp = 0, reminder_end_timestamp = 0, reminder_active_timestamp = 0, reminder_last_timestamp = 0, reminder_repeat_frequency = 0, reminder_day_of_week_bitwise = 0, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
