/*
 * Reusable Room statement that sets reminder_last_timestamp and synced_timestamp for one note;
 * bind the last timestamp, then the synced timestamp, then the note id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ReminderLastTimestampUpdateQuery extends SharedSQLiteStatement {
  final NoteDaoImpl noteDao;

  ReminderLastTimestampUpdateQuery(final NoteDaoImpl noteDao, final RoomDatabase __db) {
    super(__db);
    this.noteDao = noteDao;
  }

  @Override
  public String createQuery() {
    final String _query = "UPDATE plain_note SET reminder_last_timestamp = ?, synced_timestamp = ? WHERE id = ?";
    return _query;
  }
}
