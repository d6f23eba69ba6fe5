package com.meltevia.wenote.repository;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import com.meltevia.wenote.model.ImaginaryUuid;

/**
 * Deletes ImaginaryUuid rows matched by uuid alone.
 */
class ImaginaryUuidDeletionAdapter extends androidx.room.EntityDeletionOrUpdateAdapter<ImaginaryUuid> {
  final com.meltevia.wenote.repository.ImaginaryUuidDaoImpl dao;

  ImaginaryUuidDeletionAdapter(com.meltevia.wenote.repository.ImaginaryUuidDaoImpl dao,
      RoomDatabase database) {
    super(database);
    this.dao = dao;
  }

  // SQL used to delete a row by its uuid.
  @Override
  public String createQuery() {
    return "DELETE FROM `imaginary_uuid` WHERE `uuid` = ?";
  }

  // Binds the uuid to the statement, or null when it is missing.
  @Override
  public void bind(SupportSQLiteStatement statement, ImaginaryUuid value) {
    // A null uuid is bound as SQL NULL. Since `uuid` = NULL never matches, such a delete removes
    // no row.
    if (value.getUuid() == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, value.getUuid());
    }
  }
}
