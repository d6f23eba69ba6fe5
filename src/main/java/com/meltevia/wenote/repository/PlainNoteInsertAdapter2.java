/*
 * Room insertion adapter that writes a whole PlainNote into plain_note. createQuery gives the
 * statement text, and bind fills its 31 placeholders from the note's getters in the same order as
 * the column list. A column added to one must be added to the other at the same position.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.DayOfWeekBitwiseFactory;
import com.meltevia.wenote.model.PlainNoteTypeMap;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.ReminderTypeLookup;
import com.meltevia.wenote.model.RepeatLookup;
import com.meltevia.wenote.model.StickyIconLookup;

class PlainNoteInsertAdapter2 extends EntityInsertionAdapter<PlainNote> {
    final NoteDaoImpl database;
    PlainNoteInsertAdapter2(NoteDaoImpl database, RoomDatabase roomDatabase) {
        super(roomDatabase);
        this.database = database;
    }

    @Override
    public String createQuery() {
        // OR REPLACE makes an insert whose primary key already exists replace that row instead of
        // failing. nullif(?, 0) turns an id of 0 into NULL, so such a note is inserted without an
        // explicit id.
        return "INSERT OR REPLACE INTO `plain_note`(`id`,`label`,`title`,`body`,`type`,`color_index`,`custom_color`,`locked`,`pinned`,`checked`,`theme`,`archived`,`trashed`,`sticky`,`sticky_icon`,`order`,`key`,`searched_string`,`reminder_type`,`reminder_timestamp`,`reminder_repeat`,`reminder_end_timestamp`,`reminder_active_timestamp`,`reminder_last_timestamp`,`reminder_repeat_frequency`,`reminder_day_of_week_bitwise`,`created_timestamp`,`modified_timestamp`,`trashed_timestamp`,`synced_timestamp`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement stmt, PlainNote value) {
        // Index 1 gets the raw id; a value of 0 here becomes NULL through nullif in the query.
        stmt.bindLong(1, value.getId());
        // Nullable strings (label, title, body, theme, key, searched string, uuid) are bound with
        // bindNull when absent rather than passing null to bindString.
        if (value.getLabel() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getLabel());
        }
        if (value.getTitle() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getTitle());
        }
        if (value.getBody() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getBody());
        }
        // Enum-like fields go through their lookup or map classes to an integer code; here it is
        // the note type.
        stmt.bindLong(5, PlainNoteTypeMap.toCode(value.getType()));
        stmt.bindLong(6, value.getColorIndex());
        stmt.bindLong(7, value.getCustomColor());
        // Booleans are stored as 1 or 0, since SQLite has no boolean type.
        final int _tmp = value.isLocked() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        final int _tmp_1 = value.isPinned() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        final int _tmp_2 = value.isChecked() ? 1 : 0;
        stmt.bindLong(10, _tmp_2);
        if (value.getTheme() == null) {
            stmt.bindNull(11);
        } else {
            stmt.bindString(11, value.getTheme());
        }
        final int _tmp_3 = value.isArchived() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
        final int _tmp_4 = value.isTrashed() ? 1 : 0;
        stmt.bindLong(13, _tmp_4);
        final int _tmp_5 = value.isSticky() ? 1 : 0;
        stmt.bindLong(14, _tmp_5);
        stmt.bindLong(15, StickyIconLookup.stickyIconToCode(value.getStickyIcon()));
        stmt.bindLong(16, value.getOrder());
        if (value.getKey() == null) {
            stmt.bindNull(17);
        } else {
            stmt.bindString(17, value.getKey());
        }
        if (value.getSearchedString() == null) {
            stmt.bindNull(18);
        } else {
            stmt.bindString(18, value.getSearchedString());
        }
        // Reminder type and repeat are bound as codes, with reminder_timestamp between them to
        // match the column list order.
        stmt.bindLong(19, ReminderTypeLookup.reminderTypeToCode(value.getReminderType()));
        stmt.bindLong(20, value.getReminderTimestamp());
        stmt.bindLong(21, RepeatLookup.repeatToCode(value.getReminderRepeat()));
        stmt.bindLong(22, value.getReminderEndTimestamp());
        stmt.bindLong(23, value.getReminderActiveTimestamp());
        stmt.bindLong(24, value.getReminderLastTimestamp());
        stmt.bindLong(25, value.getReminderRepeatFrequency());
        // The day-of-week set is stored in its bitwise integer form.
        stmt.bindLong(26, DayOfWeekBitwiseFactory.toBitwise(value.getReminderDayOfWeekBitwise()));
        stmt.bindLong(27, value.getCreatedTimestamp());
        stmt.bindLong(28, value.getModifiedTimestamp());
        stmt.bindLong(29, value.getTrashedTimestamp());
        stmt.bindLong(30, value.getSyncedTimestamp());
        if (value.getUuid() == null) {
            stmt.bindNull(31);
        } else {
            stmt.bindString(31, value.getUuid());
        }
    }
}
