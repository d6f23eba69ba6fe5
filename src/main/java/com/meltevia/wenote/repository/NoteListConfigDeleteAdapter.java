/*
 * Deletes one note list config row, matching on the entity's id rather than its widget id.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.NoteListConfig;

class NoteListConfigDeleteAdapter extends EntityDeletionOrUpdateAdapter<NoteListConfig> {
    final NoteListConfigDaoImpl dao;

    NoteListConfigDeleteAdapter(NoteListConfigDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, NoteListConfig config) {
        // The id is the only parameter; a config whose id matches no row deletes nothing.
        statement.bindLong(1, config.getId());
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `note_list_config` WHERE `id` = ?";
    }
}
