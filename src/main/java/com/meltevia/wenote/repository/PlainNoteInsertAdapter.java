/*
 * Writes a PlainNote into plain_note through Room's insertion adapter: createQuery supplies an
 * INSERT OR REPLACE statement with 31 placeholders, and bind fills them from the entity's getters,
 * turning flags into 1 or 0 and model types into integer codes. The placeholder numbers in bind
 * must follow the column order in the SQL. NoteListCallable reads the same columns back and
 * decodes them with the matching fromCode lookups.
 */
package com.meltevia.wenote.repository;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.meltevia.wenote.model.DayOfWeekBitwiseFactory;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.PlainNoteTypeMap;
import com.meltevia.wenote.model.ReminderTypeLookup;
import com.meltevia.wenote.model.RepeatLookup;
import com.meltevia.wenote.model.StickyIconLookup;

class PlainNoteInsertAdapter extends EntityInsertionAdapter<PlainNote> {
  /**
   * The owning DAO; neither bind nor createQuery reads it.
   */
  final NoteDaoImpl plainNoteDao;

  PlainNoteInsertAdapter(final NoteDaoImpl plainNoteDao, final RoomDatabase __db) {
    super(__db);
    this.plainNoteDao = plainNoteDao;
  }

  @Override
  public void bind(final SupportSQLiteStatement statement, final PlainNote entity) {
    // Bound as is; nullif in the statement turns 0 into NULL, so a note whose id is still 0 is
    // inserted without an explicit id.
    statement.bindLong(1, entity.getId());
    // Nullable strings go through bindNull because bindString does not accept null; title, body,
    // theme, key, searched string and uuid follow the same pattern.
    if (entity.getLabel() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getLabel());
    }
    if (entity.getTitle() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getTitle());
    }
    if (entity.getBody() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getBody());
    }
    // Enum-like fields are stored as integer codes, here through PlainNoteTypeMap.toCode; the
    // reading side decodes them with fromCode.
    statement.bindLong(5, PlainNoteTypeMap.toCode(entity.getType()));
    statement.bindLong(6, entity.getColorIndex());
    statement.bindLong(7, entity.getCustomColor());
    final int _tmp;
    // Booleans become 1 or 0 because SQLite has no boolean type.
    _tmp = entity.isLocked() ? 1 : 0;
    statement.bindLong(8, _tmp);
    final int _tmp_1;
    _tmp_1 = entity.isPinned() ? 1 : 0;
    statement.bindLong(9, _tmp_1);
    final int _tmp_2;
    _tmp_2 = entity.isChecked() ? 1 : 0;
    statement.bindLong(10, _tmp_2);
    if (entity.getTheme() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, entity.getTheme());
    }
    final int _tmp_3;
    _tmp_3 = entity.isArchived() ? 1 : 0;
    statement.bindLong(12, _tmp_3);
    final int _tmp_4;
    _tmp_4 = entity.isTrashed() ? 1 : 0;
    statement.bindLong(13, _tmp_4);
    final int _tmp_5;
    _tmp_5 = entity.isSticky() ? 1 : 0;
    statement.bindLong(14, _tmp_5);
    statement.bindLong(15, StickyIconLookup.stickyIconToCode(entity.getStickyIcon()));
    statement.bindLong(16, entity.getOrder());
    if (entity.getKey() == null) {
      statement.bindNull(17);
    } else {
      statement.bindString(17, entity.getKey());
    }
    if (entity.getSearchedString() == null) {
      statement.bindNull(18);
    } else {
      statement.bindString(18, entity.getSearchedString());
    }
    statement.bindLong(19, ReminderTypeLookup.reminderTypeToCode(entity.getReminderType()));
    statement.bindLong(20, entity.getReminderTimestamp());
    statement.bindLong(21, RepeatLookup.repeatToCode(entity.getReminderRepeat()));
    statement.bindLong(22, entity.getReminderEndTimestamp());
    statement.bindLong(23, entity.getReminderActiveTimestamp());
    statement.bindLong(24, entity.getReminderLastTimestamp());
    statement.bindLong(25, entity.getReminderRepeatFrequency());
    // The day-of-week value is flattened to one integer by DayOfWeekBitwiseFactory.toBitwise.
    statement.bindLong(26, DayOfWeekBitwiseFactory.toBitwise(entity.getReminderDayOfWeekBitwise()));
    statement.bindLong(27, entity.getCreatedTimestamp());
    statement.bindLong(28, entity.getModifiedTimestamp());
    statement.bindLong(29, entity.getTrashedTimestamp());
    statement.bindLong(30, entity.getSyncedTimestamp());
    if (entity.getUuid() == null) {
      statement.bindNull(31);
    } else {
      statement.bindString(31, entity.getUuid());
    }
  }

  @Override
  public String createQuery() {
    // OR REPLACE makes a conflicting primary or unique key replace the existing row instead of
    // failing the insert.
    return "INSERT OR REPLACE INTO `plain_note`(`id`,`label`,`title`,`body`,`type`,`color_index`,`custom_color`,`locked`,`pinned`,`checked`,`theme`,`archived`,`trashed`,`sticky`,`sticky_icon`,`order`,`key`,`searched_string`,`reminder_type`,`reminder_timestamp`,`reminder_repeat`,`reminder_end_timestamp`,`reminder_active_timestamp`,`reminder_last_timestamp`,`reminder_repeat_frequency`,`reminder_day_of_week_bitwise`,`created_timestamp`,`modified_timestamp`,`trashed_timestamp`,`synced_timestamp`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }
}
