/*
 * Writes a NoteListConfig as a full row of note_list_config, replacing any row whose key
 * conflicts.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.FontTypeMap;
import com.meltevia.wenote.model.LayoutMap;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.SortInfoLookup;
import com.meltevia.wenote.model.TabTypeConverter;
import com.meltevia.wenote.model.TextSizeMap;

class NoteListConfigInsertAdapter extends EntityInsertionAdapter<NoteListConfig> {
    final NoteListConfigDaoImpl dao;

    NoteListConfigInsertAdapter(NoteListConfigDaoImpl dao, RoomDatabase database) {
        super(database);
        this.dao = dao;
    }

    @Override
    public void bind(SupportSQLiteStatement statement, NoteListConfig config) {
        // Positions 1 to 11 follow the column order in createQuery; adding a column means updating
        // both.
        statement.bindLong(1, config.getId());
        statement.bindLong(2, config.getAppWidgetId());
        // Type, font, text size and layout go through their map helpers and are stored as integer
        // codes, which NoteListConfigQuery and NoteListConfigListQuery decode with the matching
        // fromCode methods.
        statement.bindLong(3, TabTypeConverter.toCode(config.getType()));
        // Only the name may be NULL; all other columns are bound as numbers.
        if (config.getName() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, config.getName());
        }
        statement.bindLong(5, config.getAlpha());
        statement.bindLong(6, FontTypeMap.toCode(config.getFontType()));
        statement.bindLong(7, TextSizeMap.toCode(config.getTextSize()));
        statement.bindLong(8, LayoutMap.toCode(config.getLayout()));
        statement.bindLong(9, config.getListViewRow());
        statement.bindLong(10, config.getVisibleAttachmentCount());
        // The sort setting is collapsed to one integer code, so NoteListConfigSortUpdate can
        // change it on its own.
        statement.bindLong(11, SortInfoLookup.sortInfoToCode(config.getSortInfo()));
    }

    @Override
    public String createQuery() {
        // nullif stores a bound id of 0 as NULL, so an unsaved config does not get 0 as its id.
        return "INSERT OR REPLACE INTO `note_list_config`(`id`,`app_widget_id`,`type`,`name`,`alpha`,`font_type`,`text_size`,`layout`,`list_view_row`,`visible_attachment_count`,`sort_info`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
    }
}
