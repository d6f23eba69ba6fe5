package com.meltevia.wenote.repository;

import a.o.a.f_2;

import androidx.room.t;

import com.meltevia.wenote.model.ImaginaryUuid;

/**
 * Deletes ImaginaryUuid rows matched by uuid alone.
 */
class ImaginaryUuidDeletionAdapter extends androidx.room.b_2<ImaginaryUuid> {
  final com.meltevia.wenote.repository.ImaginaryUuidDaoImpl dao;

  ImaginaryUuidDeletionAdapter(com.meltevia.wenote.repository.ImaginaryUuidDaoImpl dao,
      t database) {
    super(database);
    this.dao = dao;
  }

  // SQL used to delete a row by its uuid.
  @Override
  public String c() {
    return "DELETE FROM `imaginary_uuid` WHERE `uuid` = ?";
  }

  // Binds the uuid to the statement, or null when it is missing.
  @Override
  public void a(f_2 statement, ImaginaryUuid value) {
    // A null uuid is bound as SQL NULL. Since `uuid` = NULL never matches, such a delete removes
    // no row.
    if (value.getUuid() == null) {
      statement.a(1);
    } else {
      statement.a(1, value.getUuid());
    }
  }
}
