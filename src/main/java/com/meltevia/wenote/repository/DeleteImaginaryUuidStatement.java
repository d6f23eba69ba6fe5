/*
 * Holds a reusable statement that clears the whole imaginary_uuid table, which
 * ImaginaryUuidDaoImpl runs to count the removed rows.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteImaginaryUuidStatement extends SharedSQLiteStatement {
    DeleteImaginaryUuidStatement(ImaginaryUuidDaoImpl dao, RoomDatabase database) {
        super(database);
        this.imaginaryUuidDao = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM imaginary_uuid";
    }

    final ImaginaryUuidDaoImpl imaginaryUuidDao;
}
