/*
 * Declares the storage operations for ImaginaryUuid rows: insert one, delete all, list all and
 * delete one.
 */
package com.meltevia.wenote.repository;

import com.meltevia.wenote.model.ImaginaryUuid;

import java.util.List;

public abstract class ImaginaryUuidDao {
    public abstract long insert(ImaginaryUuid imaginaryUuid);

    public abstract int deleteAll();

    public abstract List<ImaginaryUuid> getAll();

    public abstract void delete(ImaginaryUuid imaginaryUuid);
}
