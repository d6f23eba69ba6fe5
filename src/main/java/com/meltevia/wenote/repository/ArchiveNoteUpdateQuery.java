/*
 * Reusable Room statement that sets archived to 0 and refreshes synced_timestamp for one note;
 * bind the synced timestamp first, then the note id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ArchiveNoteUpdateQuery extends SharedSQLiteStatement {
  final NoteDaoImpl plainNoteDao;

  ArchiveNoteUpdateQuery(final NoteDaoImpl plainNoteDao, final RoomDatabase __db) {
    super(__db);
    this.plainNoteDao = plainNoteDao;
  }

  @Override
  public String createQuery() {
    final String _query = "UPDATE plain_note SET archived = 0, synced_timestamp = ? WHERE id = ?";
    return _query;
  }
}
