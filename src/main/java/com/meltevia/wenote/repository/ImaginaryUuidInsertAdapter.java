package com.meltevia.wenote.repository;

import a.o.a.f_2;

import androidx.room.c_2;
import androidx.room.t;

import com.meltevia.wenote.model.ImaginaryUuid;

class ImaginaryUuidInsertAdapter extends c_2<ImaginaryUuid> {
    final ImaginaryUuidDaoImpl dao;

    ImaginaryUuidInsertAdapter(ImaginaryUuidDaoImpl dao, t database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public String c() {
        // With OR REPLACE, inserting a uuid that is already present overwrites that row instead of
        // failing on the uuid primary key.
        return "INSERT OR REPLACE INTO `imaginary_uuid`(`uuid`) VALUES (?)";
    }

    @Override
    public void a(f_2 statement, ImaginaryUuid imaginaryUuid) {
        if (imaginaryUuid.getUuid() == null) {
            statement.a(1);
        } else {
            statement.a(1, imaginaryUuid.getUuid());
        }

    }
}
