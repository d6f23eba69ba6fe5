/*
 * Holds a reusable statement that deletes every row of the password table for PasswordRepoDaoImpl.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class DeleteAllPasswordsStatement extends SharedSQLiteStatement {
    DeleteAllPasswordsStatement(PasswordRepoDaoImpl dao, RoomDatabase database) {
        super(database);
        this.owner = dao;
    }

    @Override
    public String createQuery() {
        return "DELETE FROM password";
    }

    final PasswordRepoDaoImpl owner;
}
