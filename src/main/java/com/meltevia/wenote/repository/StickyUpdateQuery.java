/*
 * Reusable Room statement that sets one note's sticky flag, sticky icon code and synced timestamp;
 * bind those in that order, then the note id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class StickyUpdateQuery extends SharedSQLiteStatement {
  final NoteDaoImpl plainNoteDao;

  StickyUpdateQuery(final NoteDaoImpl plainNoteDao, final RoomDatabase __db) {
    super(__db);
    this.plainNoteDao = plainNoteDao;
  }

  @Override
  public String createQuery() {
    final String _query = "UPDATE plain_note SET sticky = ?, sticky_icon = ?, synced_timestamp = ? WHERE id = ?";
    return _query;
  }
}
