package com.meltevia.wenote.repository;

import a.o.a.f_2;

import androidx.room.c_2;
import androidx.room.t;

import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordTypeMap;

class PasswordInsertionAdapter extends c_2<Password> {

    final PasswordDaoImpl dao;

    PasswordInsertionAdapter(PasswordDaoImpl passwordDao, t database) {
        super(database);
        dao = passwordDao;
    }

    @Override
    public String c() {
        // REPLACE overwrites any existing row with the same id.
        return "INSERT OR REPLACE INTO `password`(`id`,`value`,`type`,`synced_timestamp`) VALUES "
                + "(?,?,?,?)";
    }

    @Override
    public void a(f_2 statement, Password password) {
        // Bind indexes start at 1 and follow the column order in c().
        statement.a(1, password.getId());

        // A null value is bound explicitly as SQL NULL.
        if (password.getValue() == null) {
            statement.a(2);
        } else {
            statement.a(2, password.getValue());
        }

        // The type is stored as its numeric code.
        statement.a(3, PasswordTypeMap.toCode(password.getType()));

        statement.a(4, password.getSyncedTimestamp());

    }
}
