/*
 * Reusable Room statement that rewrites all eight reminder columns of one note together with its
 * synced_timestamp.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ReminderUpdateQuery extends SharedSQLiteStatement {
  final NoteDaoImpl plainNoteDao;

  ReminderUpdateQuery(final NoteDaoImpl plainNoteDao, final RoomDatabase __db) {
    super(__db);
    this.plainNoteDao = plainNoteDao;
  }

  @Override
  public String createQuery() {
    // The ten placeholders bind in SET-list order, so the type and repeat codes come first and the
    // note id is tenth.
    final String _query = "UPDATE plain_note SET reminder_type = ?, reminder_repeat = ?, reminder_timestamp = ?, reminder_end_timestamp = ?, reminder_active_timestamp = ?, reminder_last_timestamp = ?, reminder_repeat_frequency = ?, reminder_day_of_week_bitwise = ?, synced_timestamp = ? WHERE id = ?";
    return _query;
  }
}
