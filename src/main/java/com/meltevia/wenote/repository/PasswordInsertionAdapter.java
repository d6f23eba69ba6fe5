/*
 * Writes a Password entity into the password table, replacing any row the insert conflicts with.
 * createQuery supplies the SQL, and bind fills its four placeholders from the entity in column
 * order: id, value, type, synced_timestamp.
 */
package com.meltevia.wenote.repository;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

class PasswordInsertionAdapter extends EntityInsertionAdapter<Password> {

    final PasswordDaoImpl dao;

    PasswordInsertionAdapter(PasswordDaoImpl passwordDao, RoomDatabase database) {
        super(database);
        dao = passwordDao;
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `password`(`id`,`value`,`type`,`synced_timestamp`) VALUES "
                + "(?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Password password) {
        statement.bindLong(1, password.getId());

        // A missing value is written as SQL NULL rather than as a string.
        if (password.getValue() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, password.getValue());
        }

        // The type is stored as the numeric code PasswordTypeMap.toCode returns for it.
        statement.bindLong(3, PasswordTypeMap.toCode(password.getType()));

        statement.bindLong(4, password.getSyncedTimestamp());

    }
}
