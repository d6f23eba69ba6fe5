/*
 * Shared UPDATE that moves one plain_note row to the trash: trashed becomes 1, and archived,
 * pinned, sticky, sticky_icon and every reminder column are zeroed. Bind trashed_timestamp at 1,
 * synced_timestamp at 2 and id at 3.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class TrashNoteStatement extends SharedSQLiteStatement {
    final NoteDaoImpl database;
    TrashNoteStatement(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        final String _query = "UPDATE plain_note SET trashed = 1, archived = 0, pinned = 0, reminder_type = 0, reminder_repeat = 0, reminder_timestamp = 0, reminder_end_timestamp = 0, reminder_active_timestamp = 0, reminder_last_timestamp = 0, reminder_repeat_frequency = 0, reminder_day_of_week_bitwise = 0, sticky = 0, sticky_icon = 0, trashed_timestamp = ?, synced_timestamp = ? WHERE id = ?";
        return _query;
    }
}
