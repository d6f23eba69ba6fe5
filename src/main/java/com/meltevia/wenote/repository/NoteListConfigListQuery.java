/*
 * Reruns a note list config query and maps every row into a NoteListConfig for
 * NoteListConfigDaoImpl. The RoomSQLiteQuery is given at construction and kept, so each call
 * reruns it; the cursor is closed after each call, while the statement is released only when this
 * object is finalized. Column codes are decoded with the same map helpers
 * NoteListConfigInsertAdapter uses to encode them, so the two must agree.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.Layout;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.model.FontTypeMap;
import com.meltevia.wenote.model.LayoutMap;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.SortInfoLookup;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabTypeConverter;
import com.meltevia.wenote.model.TextSizeMap;
import com.meltevia.wenote.ui.TextSize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class NoteListConfigListQuery implements Callable<List<NoteListConfig>> {
    final NoteListConfigDaoImpl dao;
    final RoomSQLiteQuery statement;

    NoteListConfigListQuery(NoteListConfigDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    protected void finalize() {
        // After this runs, the statement is back in Room's pool and must not be queried again.
        this.statement.release();
    }

    @Override
    public List<NoteListConfig> call() {
        // The false flag leaves the cursor as the database returned it, not copied.
        Cursor query = DBUtil.query(this.dao.database, this.statement, false);
        List<NoteListConfig> list;
        try {
            // Indexes are found by column name once; a query lacking any of these columns throws
            // here instead of reading wrong data.
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int appWidgetIdIndex = CursorUtil.getColumnIndexOrThrow(query, "app_widget_id");
            int typeIndex = CursorUtil.getColumnIndexOrThrow(query, "type");
            int nameIndex = CursorUtil.getColumnIndexOrThrow(query, "name");
            int alphaIndex = CursorUtil.getColumnIndexOrThrow(query, "alpha");
            int fontTypeIndex = CursorUtil.getColumnIndexOrThrow(query, "font_type");
            int textSizeIndex = CursorUtil.getColumnIndexOrThrow(query, "text_size");
            int layoutIndex = CursorUtil.getColumnIndexOrThrow(query, "layout");
            int listViewRowIndex = CursorUtil.getColumnIndexOrThrow(query, "list_view_row");
            int visibleAttachmentCountIndex = CursorUtil.getColumnIndexOrThrow(query, "visible_attachment_count");
            int sortInfoIndex = CursorUtil.getColumnIndexOrThrow(query, "sort_info");
            // Sized to the row count; no rows gives an empty list.
            list = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                int appWidgetId = query.getInt(appWidgetIdIndex);
                // Integer codes turn back into their types, mirroring the encoding on insert.
                TabInfo.Type type = TabTypeConverter.fromCode(query.getInt(typeIndex));
                // name may be NULL, which comes back as null.
                String name = query.getString(nameIndex);
                int alpha = query.getInt(alphaIndex);
                FontType fontType = FontTypeMap.fromCode(query.getInt(fontTypeIndex));
                TextSize textSize = TextSizeMap.fromCode(query.getInt(textSizeIndex));
                Layout layout = LayoutMap.fromCode(query.getInt(layoutIndex));
                int listViewRow = query.getInt(listViewRowIndex);
                int visibleAttachmentCount = query.getInt(visibleAttachmentCountIndex);
                SortInfo sortInfo = SortInfoLookup.sortInfoFromCode(query.getInt(sortInfoIndex));
                NoteListConfig noteListConfig = new NoteListConfig(appWidgetId, type, name, alpha, fontType, textSize, layout, listViewRow, visibleAttachmentCount, sortInfo);
                // The constructor takes no id, so the row id is set afterwards; deletes through
                // NoteListConfigDeleteAdapter match on it.
                noteListConfig.setId(query.getLong(idIndex));
                list.add(noteListConfig);
            }
        } finally {
            // Closed even when a lookup or decode throws.
            query.close();
        }
        return list;
    }
}
