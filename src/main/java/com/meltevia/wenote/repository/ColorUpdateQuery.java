/*
 * Reusable Room statement that updates one note's color index, custom color and synced timestamp;
 * bind those three in order, then the note id.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class ColorUpdateQuery extends SharedSQLiteStatement {
  final NoteDaoImpl plainNoteDao;

  ColorUpdateQuery(final NoteDaoImpl plainNoteDao, final RoomDatabase __db) {
    super(__db);
    this.plainNoteDao = plainNoteDao;
  }

  @Override
  public String createQuery() {
    final String _query = "UPDATE plain_note SET color_index = ?, custom_color = ?, synced_timestamp = ? WHERE id = ?";
    return _query;
  }
}
