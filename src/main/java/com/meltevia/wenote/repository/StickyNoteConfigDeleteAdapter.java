/*
 * Deletes a sticky_note_config row through Room's deletion adapter, matching on the entity's id
 * alone.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.StickyNoteConfig;

class StickyNoteConfigDeleteAdapter extends EntityDeletionOrUpdateAdapter<StickyNoteConfig> {
  final StickyNoteConfigDaoImpl configDao;

  StickyNoteConfigDeleteAdapter(final StickyNoteConfigDaoImpl configDao, final RoomDatabase __db) {
    super(__db);
    this.configDao = configDao;
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final StickyNoteConfig entity) {
    // Only the id is bound, so any config object that carries this id removes the stored row,
    // whatever its other fields hold.
    statement.bindLong(1, entity.getId());
  }

  @Override
  public String createQuery() {
    return "DELETE FROM `sticky_note_config` WHERE `id` = ?";
  }
}
