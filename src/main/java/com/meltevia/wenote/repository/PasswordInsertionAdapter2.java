/*
 * Binds a Password to an INSERT OR REPLACE on the password table for PasswordRepoDaoImpl, so
 * inserting an existing id replaces that row instead of failing.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

class PasswordInsertionAdapter2 extends EntityInsertionAdapter<Password> {
    PasswordInsertionAdapter2(PasswordRepoDaoImpl daoImpl, RoomDatabase database) {
        super(database);
        this.owner = daoImpl;
    }

    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `password`(`id`,`value`,`type`,`synced_timestamp`) VALUES (?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Password value) {
        statement.bindLong(1, value.getId());
        // A null value is stored as SQL NULL, since bindString cannot take null.
        if (value.getValue() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.getValue());
        }
        // The type is stored as its integer code from PasswordTypeMap, and readers turn it back
        // with fromCode.
        statement.bindLong(3, PasswordTypeMap.toCode(value.getType()));
        statement.bindLong(4, value.getSyncedTimestamp());
    }

    final PasswordRepoDaoImpl owner;
}
