/*
 * Writes a Trash entry as a uuid and synced timestamp row, replacing any row it conflicts with.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Trash;

class TrashInsertAdapter extends EntityInsertionAdapter<Trash> {
    final NoteDaoImpl dao;

    TrashInsertAdapter(NoteDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Trash trash) {
        // A missing uuid is bound as SQL NULL.
        if (trash.getUuid() == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, trash.getUuid());
        }
        statement.bindLong(2, trash.getSyncedTimestamp());
    }

    @Override
    public String createQuery() {
        // No nullif here: the uuid is bound exactly as given.
        return "INSERT OR REPLACE INTO `trash`(`uuid`,`synced_timestamp`) VALUES (?,?)";
    }
}
