/*
 * Supplies the INSERT statement and parameter binding that Room's EntityInsertionAdapter uses to
 * write ImaginaryUuid rows into the imaginary_uuid table.
 */
package com.meltevia.wenote.repository;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import com.meltevia.wenote.model.ImaginaryUuid;

class ImaginaryUuidInsertAdapter extends EntityInsertionAdapter<ImaginaryUuid> {
    final ImaginaryUuidDaoImpl dao;

    ImaginaryUuidInsertAdapter(ImaginaryUuidDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String createQuery() {
        // OR REPLACE means inserting a uuid that is already stored replaces that row instead of
        // failing on the primary key.
        return "INSERT OR REPLACE INTO `imaginary_uuid`(`uuid`) VALUES (?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, ImaginaryUuid imaginaryUuid) {
        // A null uuid is bound as SQL NULL, which the NOT NULL uuid column rejects.
        if (imaginaryUuid.getUuid() == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, imaginaryUuid.getUuid());
        }

    }
}
