/*
 * Keeps one reusable Room statement that clears the whole password table when executed.
 */
package com.meltevia.wenote.repository;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

class PasswordClearQuery extends SharedSQLiteStatement {
    final PasswordDaoImpl passwordDao;

    PasswordClearQuery(PasswordDaoImpl passwordDaoImpl2, RoomDatabase database) {
        super(database);
        this.passwordDao = passwordDaoImpl2;
    }

    @Override
    public String createQuery() {
        // With no WHERE clause and no bound parameters, each execution removes every row.
        return "DELETE FROM password";
    }
}
