/*
 * Reads and writes the attachment table for AttachmentDao with hand-written SQL over a Room
 * database. The existence check and the path update go through DaoSupport helpers, and the full
 * listing walks a cursor, turning each row into an Attachment with read. read is package-visible
 * so NoteDaoImpl can build a note's attachments from its own cursor over the same table. The
 * directory rewrite reuses the base-class loop but wraps it in one transaction.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.AttachmentTypeMap;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentDaoImpl extends AttachmentDao {
    private final RoomDatabase __db;

    public AttachmentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public void updateDirectory(String directory) {
        // The base loop runs one UPDATE per attachment, and each DaoSupport.execute transaction
        // nests inside this one. Without the outer transaction, a failure partway would leave some
        // paths pointing at the new directory and others at the old one.
        DaoSupport.inTransaction(__db, () -> super.updateDirectory(directory));
    }

    @Override
    public boolean existsByName(String name) {
        // EXISTS yields 1 or 0, and queryBoolean turns any nonzero value into true. A null name is
        // bound as NULL, and name = NULL matches no row, so the result is false.
        return DaoSupport.queryBoolean(__db, "SELECT EXISTS(SELECT 1 FROM attachment WHERE name = ? LIMIT 1)", name);
    }

    @Override
    public List<Attachment> getAllAttachments() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM attachment ORDER BY id ASC", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // getCount sizes the list up front. Rows come in ascending id order because of the
            // ORDER BY.
            final List<Attachment> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(read(_cursor));
            }
            return _result;
        } finally {
            // Closing and releasing in finally returns the pooled RoomSQLiteQuery even when read
            // throws partway through the rows.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void updateAttachmentPath(long attachmentId, String path) {
        DaoSupport.execute(__db, "UPDATE attachment SET path = ? WHERE id = ?", path, attachmentId);
    }

    /**
     * The attachment of the cursor's current row. A NULL type reads as null.
     */
    static Attachment read(Cursor cursor) {
        // The type index is looked up once so that isNull and getInt test the same column. A
        // missing column throws IllegalArgumentException rather than reading from a wrong index.
        final int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
        Attachment attachment = new Attachment();
        attachment.setId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
        attachment.setPath(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "path")));
        attachment.setName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name")));
        attachment.setWidth(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "width")));
        attachment.setHeight(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "height")));
        attachment.setSize(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "size")));
        // The NULL test comes first because getInt on a NULL column can read as 0, which fromCode
        // would then treat as a real code.
        attachment.setType(cursor.isNull(typeIndex) ? null : AttachmentTypeMap.fromCode(cursor.getInt(typeIndex)));
        attachment.setMimeType(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "mime_type")));
        attachment.setPlainNoteId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "plain_note_id")));
        return attachment;
    }
}
