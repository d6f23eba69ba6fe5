/*
 * Runs a note list config query and builds at most one NoteListConfig from its first row,
 * returning null when the result is empty. The statement is kept across calls so the same object
 * can be rerun, and it is released only on finalize. Each column code is decoded with the map
 * helper that NoteListConfigInsertAdapter uses to encode it.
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

import java.util.concurrent.Callable;

class NoteListConfigQuery implements Callable<NoteListConfig> {
    final NoteListConfigDaoImpl dao;
    final RoomSQLiteQuery statement;

    NoteListConfigQuery(NoteListConfigDaoImpl dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    protected void finalize() {
        // Returns the pooled statement to Room; call must not be used afterwards.
        this.statement.release();
    }

    @Override
    public NoteListConfig call() {
        Cursor query = DBUtil.query(this.dao.database, this.statement, false);
        NoteListConfig noteListConfig;
        try {
            // Columns are looked up before checking for a row, so a query missing a column throws
            // even when it returns nothing.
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
            // Only the first row is read: if the query matches three rows, rows two and three are
            // dropped.
            if (query.moveToFirst()) {
                int appWidgetId = query.getInt(appWidgetIdIndex);
                TabInfo.Type type = TabTypeConverter.fromCode(query.getInt(typeIndex));
                String name = query.getString(nameIndex);
                int alpha = query.getInt(alphaIndex);
                FontType fontType = FontTypeMap.fromCode(query.getInt(fontTypeIndex));
                TextSize textSize = TextSizeMap.fromCode(query.getInt(textSizeIndex));
                Layout layout = LayoutMap.fromCode(query.getInt(layoutIndex));
                int listViewRow = query.getInt(listViewRowIndex);
                int visibleAttachmentCount = query.getInt(visibleAttachmentCountIndex);
                // The stored integer becomes a SortInfo again through SortInfoLookup, the inverse
                // of sortInfoToCode on insert.
                SortInfo sortInfo = SortInfoLookup.sortInfoFromCode(query.getInt(sortInfoIndex));
                noteListConfig = new NoteListConfig(appWidgetId, type, name, alpha, fontType, textSize, layout, listViewRow, visibleAttachmentCount, sortInfo);
                // Set separately because the constructor takes no id; deletes through
                // NoteListConfigDeleteAdapter rely on it.
                noteListConfig.setId(query.getLong(idIndex));
            } else {
                // An empty result is not an error; callers get null and must check for it.
                noteListConfig = null;
            }
        } finally {
            // Closed on every path, including exceptions while decoding.
            query.close();
        }
        return noteListConfig;
    }
}
