/*
 * Does the same work as NoteListCallable: inside one transaction it maps each row of the bound
 * query to a Note holding a PlainNote plus attachment and recording lists. One pass over the
 * cursor gathers the distinct non-null ids into two LongSparseArray maps of empty lists. Both maps
 * are passed once to NoteDaoImpl's fetchAttachments and fetchRecordings. A second pass then reads
 * each row's note fields and picks up the list stored under its id. The query object is kept for
 * the life of this callable and released in finalize.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.DayOfWeekBitwiseFactory;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.PlainNoteTypeMap;
import com.meltevia.wenote.model.ReminderTypeLookup;
import com.meltevia.wenote.model.RepeatLookup;
import com.meltevia.wenote.model.StickyIconLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class NoteListCallableAlt implements Callable<List<Note>> {
  /**
   * Statement bound by the caller; it stays open across calls because only finalize releases it.
   */
  final RoomSQLiteQuery _statement;

  /**
   * Provides __db for the transaction and query, and the batch fetchers for the related lists.
   */
  final NoteDaoImpl noteDao;

  NoteListCallableAlt(NoteDaoImpl noteDao, RoomSQLiteQuery _statement) {
    this.noteDao = noteDao;
    this._statement = _statement;
  }

  /**
   * Frees the statement when this object is finalized by the garbage collector, at a time Java
   * leaves open.
   */
  @Override
  protected void finalize() {
    _statement.release();
  }

  @Override
  public List<Note> call() {
    // Keeps the row query and the later relation queries in one transaction, so the note ids
    // gathered and the related rows come from one consistent state.
    noteDao.__db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(noteDao.__db, _statement, true);
      try {
        // Column positions are resolved by name once; a missing column throws here, before any row
        // is read, so the query must return all of these names.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
        final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfColorIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "color_index");
        final int _cursorIndexOfCustomColor = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_color");
        final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
        final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
        final int _cursorIndexOfChecked = CursorUtil.getColumnIndexOrThrow(_cursor, "checked");
        final int _cursorIndexOfTheme = CursorUtil.getColumnIndexOrThrow(_cursor, "theme");
        final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
        final int _cursorIndexOfTrashed = CursorUtil.getColumnIndexOrThrow(_cursor, "trashed");
        final int _cursorIndexOfSticky = CursorUtil.getColumnIndexOrThrow(_cursor, "sticky");
        final int _cursorIndexOfStickyIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "sticky_icon");
        final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
        final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
        final int _cursorIndexOfSearchedString = CursorUtil.getColumnIndexOrThrow(_cursor, "searched_string");
        final int _cursorIndexOfReminderType = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_type");
        final int _cursorIndexOfReminderTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_timestamp");
        final int _cursorIndexOfReminderRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_repeat");
        final int _cursorIndexOfReminderEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_end_timestamp");
        final int _cursorIndexOfReminderActiveTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_active_timestamp");
        final int _cursorIndexOfReminderLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_last_timestamp");
        final int _cursorIndexOfReminderRepeatFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_repeat_frequency");
        final int _cursorIndexOfReminderDayOfWeekBitwise = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_day_of_week_bitwise");
        final int _cursorIndexOfCreatedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "created_timestamp");
        final int _cursorIndexOfModifiedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_timestamp");
        final int _cursorIndexOfTrashedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "trashed_timestamp");
        final int _cursorIndexOfSyncedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_timestamp");
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        // Maps note id to a list; LongSparseArray takes primitive long keys, and every value
        // begins empty before going to fetchAttachments.
        final LongSparseArray _collectionAttachmentsNew = new LongSparseArray<>();
        final LongSparseArray _collectionRecordings = new LongSparseArray<>();
        // First pass: collect the note ids whose attachments and recordings are to be fetched
        while(_cursor.moveToNext()) {
          // Only rows with a non-null id add a key; a null-id row is never fetched for and later
          // gets empty lists.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
            // Putting a list only when none exists keeps one shared list per id, even if that id
            // appears on several rows.
            if ((ArrayList) _collectionAttachmentsNew.get(_tmpKey) == null) {
              _collectionAttachmentsNew.put(_tmpKey, new ArrayList());
            }
          }
          // Repeats the same id test to fill the recordings map with the same keys.
          if (!_cursor.isNull(_cursorIndexOfId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
            if ((ArrayList) _collectionRecordings.get(_tmpKey_1) == null) {
              _collectionRecordings.put(_tmpKey_1, new ArrayList());
            }
          }
        }
        // Moves the cursor back before row 0 so the second while loop starts from the first row
        // instead of finding the cursor exhausted.
        _cursor.moveToPosition(-1);
        // All ids are fetched in a single call per relation instead of one query per row, so the
        // first pass has to finish before this point.
        noteDao.fetchAttachments(_collectionAttachmentsNew);
        noteDao.fetchRecordings(_collectionRecordings);
        // Presized to the number of rows, since each row adds exactly one Note.
        final List<Note> _result = new ArrayList<Note>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final Note _item;
          final PlainNote _tmpPlainNote;
          // The note is read unless all 31 columns are null; if even one column, say body, is
          // non-null, every column is read.
          if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfLabel) && _cursor.isNull(_cursorIndexOfTitle) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfColorIndex) && _cursor.isNull(_cursorIndexOfCustomColor) && _cursor.isNull(_cursorIndexOfLocked) && _cursor.isNull(_cursorIndexOfPinned) && _cursor.isNull(_cursorIndexOfChecked) && _cursor.isNull(_cursorIndexOfTheme) && _cursor.isNull(_cursorIndexOfArchived) && _cursor.isNull(_cursorIndexOfTrashed) && _cursor.isNull(_cursorIndexOfSticky) && _cursor.isNull(_cursorIndexOfStickyIcon) && _cursor.isNull(_cursorIndexOfOrder) && _cursor.isNull(_cursorIndexOfKey) && _cursor.isNull(_cursorIndexOfSearchedString) && _cursor.isNull(_cursorIndexOfReminderType) && _cursor.isNull(_cursorIndexOfReminderTimestamp) && _cursor.isNull(_cursorIndexOfReminderRepeat) && _cursor.isNull(_cursorIndexOfReminderEndTimestamp) && _cursor.isNull(_cursorIndexOfReminderActiveTimestamp) && _cursor.isNull(_cursorIndexOfReminderLastTimestamp) && _cursor.isNull(_cursorIndexOfReminderRepeatFrequency) && _cursor.isNull(_cursorIndexOfReminderDayOfWeekBitwise) && _cursor.isNull(_cursorIndexOfCreatedTimestamp) && _cursor.isNull(_cursorIndexOfModifiedTimestamp) && _cursor.isNull(_cursorIndexOfTrashedTimestamp) && _cursor.isNull(_cursorIndexOfSyncedTimestamp) && _cursor.isNull(_cursorIndexOfUuid))) {
            final String _tmpUuid;
            // The uuid goes into the constructor and the remaining columns go in through setters.
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            _tmpPlainNote = new PlainNote(_tmpUuid);
            _tmpPlainNote.setId(_cursor.getLong(_cursorIndexOfId));
            _tmpPlainNote.setLabel(_cursor.getString(_cursorIndexOfLabel));
            _tmpPlainNote.setTitle(_cursor.getString(_cursorIndexOfTitle));
            _tmpPlainNote.setBody(_cursor.getString(_cursorIndexOfBody));
            // Integer type codes become model types through PlainNoteTypeMap.fromCode.
            _tmpPlainNote.setType(PlainNoteTypeMap.fromCode(_cursor.getInt(_cursorIndexOfType)));
            _tmpPlainNote.setColorIndex(_cursor.getInt(_cursorIndexOfColorIndex));
            _tmpPlainNote.setCustomColor(_cursor.getInt(_cursorIndexOfCustomColor));
            // A stored 0 reads as false and any other integer, such as 1 or 5, reads as true.
            _tmpPlainNote.setLocked(_cursor.getInt(_cursorIndexOfLocked) != 0);
            _tmpPlainNote.setPinned(_cursor.getInt(_cursorIndexOfPinned) != 0);
            _tmpPlainNote.setChecked(_cursor.getInt(_cursorIndexOfChecked) != 0);
            _tmpPlainNote.setTheme(_cursor.getString(_cursorIndexOfTheme));
            _tmpPlainNote.setArchived(_cursor.getInt(_cursorIndexOfArchived) != 0);
            _tmpPlainNote.setTrashed(_cursor.getInt(_cursorIndexOfTrashed) != 0);
            final boolean _tmpSticky;
            _tmpSticky = _cursor.getInt(_cursorIndexOfSticky) != 0;
            _tmpPlainNote.setSticky(_tmpSticky);
            // Sticky icon, reminder type, repeat and day-of-week values are integer codes turned
            // into model values by their lookups.
            _tmpPlainNote.setStickyIcon(StickyIconLookup.stickyIconFromCode(_cursor.getInt(_cursorIndexOfStickyIcon)));
            _tmpPlainNote.setOrder(_cursor.getInt(_cursorIndexOfOrder));
            _tmpPlainNote.setKey(_cursor.getString(_cursorIndexOfKey));
            _tmpPlainNote.setSearchedString(_cursor.getString(_cursorIndexOfSearchedString));
            _tmpPlainNote.setReminderType(ReminderTypeLookup.reminderTypeFromCode(_cursor.getInt(_cursorIndexOfReminderType)));
            _tmpPlainNote.setReminderTimestamp(_cursor.getLong(_cursorIndexOfReminderTimestamp));
            _tmpPlainNote.setReminderRepeat(RepeatLookup.repeatFromCode(_cursor.getInt(_cursorIndexOfReminderRepeat)));
            _tmpPlainNote.setReminderEndTimestamp(_cursor.getLong(_cursorIndexOfReminderEndTimestamp));
            _tmpPlainNote.setReminderActiveTimestamp(_cursor.getLong(_cursorIndexOfReminderActiveTimestamp));
            _tmpPlainNote.setReminderLastTimestamp(_cursor.getLong(_cursorIndexOfReminderLastTimestamp));
            _tmpPlainNote.setReminderRepeatFrequency(_cursor.getInt(_cursorIndexOfReminderRepeatFrequency));
            _tmpPlainNote.setReminderDayOfWeekBitwise(DayOfWeekBitwiseFactory.create(_cursor.getInt(_cursorIndexOfReminderDayOfWeekBitwise)));
            _tmpPlainNote.setCreatedTimestamp(_cursor.getLong(_cursorIndexOfCreatedTimestamp));
            _tmpPlainNote.setModifiedTimestamp(_cursor.getLong(_cursorIndexOfModifiedTimestamp));
            _tmpPlainNote.setTrashedTimestamp(_cursor.getLong(_cursorIndexOfTrashedTimestamp));
            _tmpPlainNote.setSyncedTimestamp(_cursor.getLong(_cursorIndexOfSyncedTimestamp));
          }  else  {
            // Such a row still yields a Note, carrying a null PlainNote.
            _tmpPlainNote = null;
          }
          ArrayList _tmpAttachmentsNewCollection_1;
          // Falls back to a fresh empty list whenever the id is null or has no entry, so the
          // Note's attachments are never null.
          if ((! _cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_2;
            _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
            _tmpAttachmentsNewCollection_1 = (ArrayList) _collectionAttachmentsNew.get(_tmpKey_2);
          }  else  {
            _tmpAttachmentsNewCollection_1 = null;
          }
          if (_tmpAttachmentsNewCollection_1 == null) {
            _tmpAttachmentsNewCollection_1 = new ArrayList();
          }
          ArrayList _tmpRecordingsCollection_1;
          // Recordings are resolved with the same null-id and missing-key fallback.
          if ((! _cursor.isNull(_cursorIndexOfId))) {
            final long _tmpKey_3;
            _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
            _tmpRecordingsCollection_1 = (ArrayList) _collectionRecordings.get(_tmpKey_3);
          }  else  {
            _tmpRecordingsCollection_1 = null;
          }
          if (_tmpRecordingsCollection_1 == null) {
            _tmpRecordingsCollection_1 = new ArrayList();
          }
          _item = new Note();
          _item.setPlainNote(_tmpPlainNote);
          _item.setAttachments(_tmpAttachmentsNewCollection_1);
          _item.setRecordings(_tmpRecordingsCollection_1);
          _result.add(_item);
        }
        // Set only after every row is mapped; an earlier exception leaves it unset, so
        // endTransaction rolls the transaction back.
        noteDao.__db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closing the cursor here releases it before endTransaction, whether call succeeds or
        // throws.
        _cursor.close();
      }
    } finally {
      // Always executed, closing the transaction opened at the start of call.
      noteDao.__db.endTransaction();
    }
  }
}
