/*
 * Rewrites all eight reminder columns of one plain_note row together with its sync time, leaving
 * its other columns as they are.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class UpdateReminderStatement extends SharedSQLiteStatement {
    UpdateReminderStatement(NoteDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.noteDao = daoImpl;
    }

    @Override
    public String createQuery() {
        // Values bind by position: the reminder columns are 1 to 8 in the order written,
        // synced_timestamp is 9 and the row id is 10.
        return "UPDATE plain_note SET reminder_type = ?, reminder_repeat = ?, reminder_timestamp = ?, reminder_end_timestamp = ?, reminder_active_timestamp = ?, reminder_last_timestamp = ?, reminder_repeat_frequency = ?, reminder_day_of_week_bitwise = ?, synced_timestamp = ? WHERE id = ?";
    }

    final NoteDaoImpl noteDao;
}
