/*
 * Binds each Attachment field to the nine parameters of an INSERT OR REPLACE into the attachment
 * table, for NoteDaoImpl's attachment inserts. Room's EntityInsertionAdapter compiles createQuery
 * once and calls bind for each row. Null strings and a null type become SQL NULL, and the type
 * enum is stored as its AttachmentTypeMap integer code.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.AttachmentTypeMap;

/**
 * Binds an Attachment into the INSERT OR REPLACE below; a 0 id gets a new row id.
 */
class AttachmentInsertAdapter extends EntityInsertionAdapter<Attachment> {
    final NoteDaoImpl dao;

    AttachmentInsertAdapter(NoteDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Attachment attachment) {
        // Parameter positions follow the column list of createQuery: 1 id, 2 path, 3 name, 4
        // width, 5 height, 6 size, 7 type, 8 mime_type, 9 plain_note_id. Changing one side
        // requires changing the other.
        statement.bindLong(1, attachment.getId());
        if (attachment.getPath() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, attachment.getPath());
        }
        if (attachment.getName() == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, attachment.getName());
        }
        statement.bindLong(4, attachment.getWidth());
        statement.bindLong(5, attachment.getHeight());
        statement.bindLong(6, attachment.getSize());
        if (attachment.getType() == null) {
            statement.bindNull(7);
        } else {
            // The integer code written here is what AttachmentDaoImpl.read maps back through
            // AttachmentTypeMap.fromCode.
            statement.bindLong(7, AttachmentTypeMap.toCode(attachment.getType()));
        }
        if (attachment.getMimeType() == null) {
            statement.bindNull(8);
        } else {
            statement.bindString(8, attachment.getMimeType());
        }
        statement.bindLong(9, attachment.getPlainNoteId());
    }

    @Override
    public String createQuery() {
        // On an id conflict, OR REPLACE deletes the existing row and inserts the new one.
        // Re-inserting an attachment with a known id therefore overwrites every column instead of
        // failing.
        return "INSERT OR REPLACE INTO `attachment`(`id`,`path`,`name`,`width`,`height`,`size`,`type`,`mime_type`,`plain_note_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
    }
}
