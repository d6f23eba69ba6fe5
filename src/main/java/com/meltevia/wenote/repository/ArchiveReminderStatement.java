/*
 * Room shared UPDATE that sets archived and clears trashed and trashed_timestamp on one plain_note
 * row. It also rewrites pinned, every reminder column, sticky and sticky_icon. It takes 13
 * arguments in query order: pinned first, synced_timestamp twelfth and id last.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ArchiveReminderStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;
    ArchiveReminderStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET archived = 1, trashed = 0, pinned = ?, reminder_type = ?, reminder_repeat = ?, reminder_timestamp = ?, reminder_end_timestamp = ?, reminder_active_timestamp = ?, reminder_last_timestamp = ?, reminder_repeat_frequency = ?, reminder_day_of_week_bitwise = ?, trashed_timestamp = 0, sticky = ?, sticky_icon = ?, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
