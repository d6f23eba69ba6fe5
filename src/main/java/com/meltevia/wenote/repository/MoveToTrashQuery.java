/*
 * Holds a reusable SQL update that moves one note to the trash by id, clearing its archive, pin,
 * reminder and sticky fields.
 */
package com.meltevia.wenote.repository;

import androidx.room.SharedSQLiteStatement;
import androidx.room.RoomDatabase;

class MoveToTrashQuery extends SharedSQLiteStatement {

    final NoteDaoImpl dao;

    MoveToTrashQuery(NoteDaoImpl noteDao, RoomDatabase database) {
        super(database);
        dao = noteDao;
    }

    @Override
    public String createQuery() {
        // Placeholders bind in order: trashed_timestamp at 1, synced_timestamp at 2, note id at 3.
        // Every reminder column is zeroed, so a trashed note keeps no reminder settings.
        return "UPDATE plain_note SET trashed = 1, archived = 0, pinned = 0, reminder_type = 0, "
                + "reminder_repeat = 0, reminder_timestamp = 0, reminder_end_timestamp = 0, "
                + "reminder_active_timestamp = 0, reminder_last_timestamp = 0, "
                + "reminder_repeat_frequency = 0, reminder_day_of_week_bitwise = 0, sticky = 0, "
                + "sticky_icon = 0, trashed_timestamp = ?, synced_timestamp = ? WHERE id = ?";
    }
}
