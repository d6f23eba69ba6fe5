/*
 * Implements NoteDao with hand-written SQL over the plain_note, attachment, recording, trash and
 * tab_info tables. One-off reads go through queryNotes, and live reads through observeNotes or
 * observeCount. Each builds a bound RoomSQLiteQuery with DaoSupport.query and hands it to a
 * callable. fetchAttachments and fetchRecordings fill per-note lists keyed by note id, splitting
 * the ids into bounded IN lists. Single-row writes either bind a SharedSQLiteStatement built once
 * in the constructor or run one-off SQL, both through DaoSupport.execute. The NoteDao loops are
 * overridden only to wrap the super call in a transaction.
 */
package com.meltevia.wenote.repository;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.StickyIconLookup;
import com.meltevia.wenote.model.Trash;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.trash.TrashedNoteKey;
import com.meltevia.wenote.note.NoteData;
import com.meltevia.wenote.note.NoteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * NoteDao over plain_note, attachment, recording and trash. Notes come with their attachments and
 * recordings (NoteListCallable). "Normal" notes are the ones neither archived nor trashed. The
 * loops of NoteDao run in one transaction each, so they commit all or nothing.
 */
public final class NoteDaoImpl extends NoteDao {
    /**
     * These are the tables a note LiveData depends on. A note's list carries its attachments and
     * recordings, so a write to any of the three re-runs the query, not just a write to
     * plain_note.
     */
    private static final String[] NOTE_TABLES = {"attachment", "recording", "plain_note"};

    /**
     * This fragment is concatenated next to other AND terms, so it must stay a plain conjunction.
     * Adding an unparenthesised OR here would change the meaning of every query that uses it.
     */
    private static final String NORMAL = "archived = 0 AND trashed = 0";

    /**
     * Both fields hold the same RoomDatabase passed to the constructor.
     */
    final RoomDatabase __db;
    // The name the scalar Callables use for the same database.
    final RoomDatabase database;

    /**
     * Each adapter compiles its INSERT once and reuses it for every row. It receives this DAO and
     * the database.
     */
    private final EntityInsertionAdapter<PlainNote> plainNoteInsertAdapter;
    private final EntityInsertionAdapter<Attachment> attachmentInsertAdapter;
    private final EntityInsertionAdapter<Recording> recordingInsertAdapter;
    private final EntityInsertionAdapter<Trash> trashInsertAdapter;

    /**
     * Each shared statement hands out one compiled statement through acquire and release.
     * DaoSupport.execute binds arguments in the order given, so every caller below must pass them
     * in the order of that statement's placeholders.
     */
    private final SharedSQLiteStatement deleteNoteStatement;
    private final SharedSQLiteStatement colorStatement;
    private final SharedSQLiteStatement bodyStatement;
    private final SharedSQLiteStatement unarchivePinnedStatement;
    private final SharedSQLiteStatement restoreWithStateStatement;
    private final SharedSQLiteStatement archiveWithStateStatement;
    private final SharedSQLiteStatement stickyStatement;
    private final SharedSQLiteStatement checkedStatement;
    private final SharedSQLiteStatement lockedStatement;
    private final SharedSQLiteStatement reminderActiveStatement;
    private final SharedSQLiteStatement reminderLastStatement;
    private final SharedSQLiteStatement reminderStatement;
    private final SharedSQLiteStatement archiveStatement;
    private final SharedSQLiteStatement trashStatement;
    private final SharedSQLiteStatement unarchiveStatement;
    private final SharedSQLiteStatement restoreStatement;
    private final SharedSQLiteStatement resetReminderStatement;
    private final SharedSQLiteStatement trashPurgeStatement;

    /**
     * Every adapter and statement is created here, but Room compiles a SharedSQLiteStatement only
     * on its first acquire, so construction does no database work.
     */
    public NoteDaoImpl(RoomDatabase db) {
        this.__db = db;
        this.database = db;
        this.plainNoteInsertAdapter = new PlainNoteInsertAdapter(this, db);
        this.attachmentInsertAdapter = new AttachmentInsertAdapter(this, db);
        this.recordingInsertAdapter = new RecordingInsertAdapter(this, db);
        this.trashInsertAdapter = new TrashInsertAdapter(this, db);
        this.deleteNoteStatement = new PlainNoteDeleteStatement(this, db);
        this.colorStatement = new UpdateNoteColorStatement(this, db);
        this.bodyStatement = new UpdateNoteBodyStatement(this, db);
        this.unarchivePinnedStatement = new UnarchiveNotePinnedStatement(this, db);
        this.restoreWithStateStatement = new RestoreNoteStatement2(this, db);
        this.archiveWithStateStatement = new ArchiveNoteStatement(this, db);
        this.stickyStatement = new UpdateStickyStatement(this, db);
        this.checkedStatement = new UpdateCheckedStatement(this, db);
        this.lockedStatement = new UpdateLockedStatement(this, db);
        this.reminderActiveStatement = new ReminderActiveTimestampUpdateQuery(this, db);
        this.reminderLastStatement = new ReminderLastTimestampUpdateQuery(this, db);
        this.reminderStatement = new UpdateReminderStatement(this, db);
        this.archiveStatement = new ArchiveNoteQuery(this, db);
        this.trashStatement = new MoveToTrashQuery(this, db);
        this.unarchiveStatement = new UnarchiveNoteStatement(this, db);
        this.restoreStatement = new RestoreNoteStatement(this, db);
        this.resetReminderStatement = new ResetReminderStatement(this, db);
        this.trashPurgeStatement = new TrashPurgeStatement(this, db);
    }

    // ---- Reads ----

    private List<Note> queryNotes(String sql, Object... args) {
        // Room throws if this blocking read runs inside a suspending transaction. The callable's
        // call runs directly on the caller's thread.
        __db.assertNotSuspendingTransaction();
        return new NoteListCallableAlt(this, DaoSupport.query(sql, args)).call();
    }

    private LiveData<List<Note>> observeNotes(String sql, Object... args) {
        // The true argument runs the callable inside a transaction, so a note's row and its
        // attachment and recording rows are read from one consistent state. The query re-runs
        // whenever any table in NOTE_TABLES changes.
        return __db.getInvalidationTracker().createLiveData(NOTE_TABLES, true,
                new NoteListCallable(this, DaoSupport.query(sql, args)));
    }

    private LiveData<Integer> observeCount(String sql, Object... args) {
        // Counts observe tab_info as well as plain_note because the per-tab counts resolve the
        // label through tab_info, so a tab rename triggers a recount. false skips the wrapping
        // transaction, which a single COUNT does not need.
        return __db.getInvalidationTracker().createLiveData(new String[]{"plain_note", "tab_info"}, false,
                new ScalarIntQuery(this, DaoSupport.query(sql, args)));
    }

    @Override
    public Note getNote(long noteId) {
        List<Note> notes = queryNotes("SELECT * FROM plain_note WHERE id = ?", noteId);
        // Only the first row is used, and null means no note has this id.
        return notes.isEmpty() ? null : notes.get(0);
    }

    @Override
    public LiveData<Note> getLiveNote(long noteId) {
        // The bound query is built once and held by the callable for every re-run. The LiveData
        // emits null once the note is gone.
        final NoteListCallable callable = new NoteListCallable(this, DaoSupport.query("SELECT * FROM plain_note WHERE id = ?", noteId));
        return __db.getInvalidationTracker().createLiveData(NOTE_TABLES, true, (Callable<Note>) () -> {
            List<Note> notes = callable.call();
            return notes.isEmpty() ? null : notes.get(0);
        });
    }

    @Override
    public List<Note> getAllNotes() {
        return queryNotes("SELECT * FROM plain_note");
    }

    /**
     * Normal notes of the Custom tab with this id (a tab holds the notes labelled with its name).
     */
    @Override
    public List<Note> getNotesByFolder(long listId) {
        // The subquery turns the tab id into its name. For an unknown tab id it yields NULL, label
        // = NULL matches nothing, and the list is empty.
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL + " AND label = (SELECT name FROM tab_info WHERE id = ?)", listId);
    }

    /**
     * The Calendar tab's notes: normal notes with a reminder whose next occurrence is at or after
     * the given time.
     */
    @Override
    public List<Note> findNotes(long id) {
        // For example, with id set to the current time, a note whose next occurrence was an hour
        // ago drops out, while one due tomorrow stays.
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL + " AND reminder_type != 0 AND reminder_active_timestamp >= ?", id);
    }

    @Override
    public LiveData<Integer> getNoteCount(long listId) {
        // This is the same tab-name subquery as in getNotesByFolder, so an unknown tab counts 0.
        return observeCount("SELECT COUNT(*) FROM plain_note WHERE " + NORMAL + " AND label = (SELECT name FROM tab_info WHERE id = ?)", listId);
    }

    @Override
    public LiveData<Integer> getLiveNoteCount() {
        return observeCount("SELECT COUNT(*) FROM plain_note");
    }

    @Override
    public LiveData<Integer> getLiveItemCount() {
        // This counts locked notes whether archived, trashed or neither.
        return observeCount("SELECT COUNT(*) FROM plain_note WHERE locked = 1");
    }

    @Override
    public int countByLabel(String folderId) {
        // COUNT always returns one row, so queryInt's fallback of 0 for no row never applies here.
        return DaoSupport.queryInt(__db, "SELECT COUNT(*) FROM plain_note WHERE " + NORMAL + " AND label = ?", folderId);
    }

    @Override
    public int getNoteTotal() {
        return DaoSupport.queryInt(__db, "SELECT COUNT(*) FROM plain_note");
    }

    /**
     * Notes whose reminder must be scheduled again, as after a reboot: every note not in the
     * trash with a repeating reminder, or with a one-off reminder still to come after tabID (the
     * current time).
     */
    @Override
    public List<Note> getReminderNotes(long tabID) {
        // reminder_repeat is compared with 0, the code of Repeat.None, and any other repeat code
        // satisfies that branch on its own. The time branch compares tabID with
        // reminder_timestamp, not with reminder_active_timestamp.
        return queryNotes("SELECT * FROM plain_note WHERE trashed = 0 AND reminder_type != 0 AND (reminder_repeat != 0 OR reminder_timestamp > ?)", tabID);
    }

    @Override
    public boolean isNoteExists(long noteId) {
        // EXISTS with LIMIT 1 lets SQLite stop at the first matching row instead of counting them
        // all.
        return DaoSupport.queryBoolean(__db, "SELECT EXISTS(SELECT 1 FROM plain_note WHERE id = ? LIMIT 1)", noteId);
    }

    /**
     * Whether any note is locked.
     */
    @Override
    public boolean hasNotes() {
        return DaoSupport.queryBoolean(__db, "SELECT EXISTS(SELECT 1 FROM plain_note WHERE locked = 1 LIMIT 1)");
    }

    /**
     * The sticky notes.
     */
    @Override
    public LiveData<List<Note>> getLiveReminders() {
        // Because the query observes NOTE_TABLES, this list also re-emits when an attachment or
        // recording of a sticky note changes.
        return observeNotes("SELECT * FROM plain_note WHERE sticky = 1");
    }

    /**
     * The normal notes.
     */
    @Override
    public List<Note> getReminderList() {
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL);
    }

    /**
     * The archived notes.
     */
    @Override
    public List<Note> getAllActive() {
        // Archived notes that were later trashed are left out by trashed = 0.
        return queryNotes("SELECT * FROM plain_note WHERE archived = 1 AND trashed = 0");
    }

    /**
     * The sticky notes.
     */
    @Override
    public List<Note> getNoteList() {
        return queryNotes("SELECT * FROM plain_note WHERE sticky = 1");
    }

    @Override
    public List<Note> getLockedNotes() {
        return queryNotes("SELECT * FROM plain_note WHERE locked = 1");
    }

    /**
     * Every note not in the trash, archived ones included.
     */
    @Override
    public LiveData<List<Note>> getLiveLocked() {
        return observeNotes("SELECT * FROM plain_note WHERE trashed = 0");
    }

    @Override
    public List<Note> getCheckedNotes() {
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL + " AND checked = 1");
    }

    /**
     * The normal notes.
     */
    @Override
    public LiveData<List<Note>> getLiveChecked() {
        // Backticks are needed because ORDER is an SQL keyword. The column is the one updateOrder
        // writes.
        return observeNotes("SELECT * FROM plain_note WHERE " + NORMAL + " ORDER BY `order` ASC");
    }

    @Override
    public List<Note> getPinnedNotes() {
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL + " AND pinned = 1");
    }

    @Override
    public LiveData<List<Note>> getLiveArchived() {
        return observeNotes("SELECT * FROM plain_note WHERE archived = 1 AND trashed = 0");
    }

    @Override
    public LiveData<List<Note>> getLiveNotes() {
        return observeNotes("SELECT * FROM plain_note WHERE " + NORMAL + " ORDER BY `order` ASC");
    }

    @Override
    public List<Note> getDeletedNotes() {
        return queryNotes("SELECT * FROM plain_note WHERE trashed = 1");
    }

    @Override
    public LiveData<List<Note>> getLiveTrash() {
        return observeNotes("SELECT * FROM plain_note WHERE trashed = 1");
    }

    @Override
    public List<Trash> getAllTrash() {
        // Trash rows hold only a uuid and a synced_timestamp, so they are read straight into Trash
        // objects without a note callable.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM trash", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are looked up once, before the loop, rather than per row.
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfSyncedTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_timestamp");
            final List<Trash> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new Trash(_cursor.getString(_cursorIndexOfUuid), _cursor.getLong(_cursorIndexOfSyncedTimestamp)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Live count of the normal notes with this label.
     */
    @Override
    public LiveData<Integer> countLiveMatches(String searchedString) {
        // Label matching here is exact equality, not LIKE, so case and whitespace must match.
        return observeCount("SELECT COUNT(*) FROM plain_note WHERE " + NORMAL + " AND label = ?", searchedString);
    }

    /**
     * Live count of the notes not in the trash with this label, archived ones included.
     */
    @Override
    public LiveData<Integer> countSearchResults(String searchedString) {
        // This differs from countLiveMatches only in counting archived notes too.
        return observeCount("SELECT COUNT(*) FROM plain_note WHERE trashed = 0 AND label = ?", searchedString);
    }

    /**
     * Normal notes with exactly this label.
     */
    @Override
    public List<Note> searchNotes(String query) {
        return queryNotes("SELECT * FROM plain_note WHERE " + NORMAL + " AND label = ?", query);
    }

    /**
     * Notes, archived and trashed ones included, whose searched string (title and text) matches
     * the LIKE pattern.
     */
    @Override
    public LiveData<List<Note>> searchLiveNotes(String query) {
        // The pattern is bound as given, so the caller supplies the wildcards, e.g. "%milk%".
        // SQLite's LIKE ignores case only for ASCII letters.
        return observeNotes("SELECT * FROM plain_note WHERE searched_string LIKE ?", query);
    }

    /**
     * Notes not in the trash whose searched string or label matches the LIKE pattern.
     */
    @Override
    public LiveData<List<Note>> findLiveNotes(String query) {
        // The same pattern is passed twice because DaoSupport binds positionally and the SQL has
        // two placeholders.
        return observeNotes("SELECT * FROM plain_note WHERE trashed = 0 AND (searched_string LIKE ? OR label LIKE ?)", query, query);
    }

    /**
     * Fills each list of the map with the attachments of the note id it is keyed by.
     */
    void fetchAttachments(LongSparseArray<ArrayList<Attachment>> map) {
        // Each chunk is one query. The map's lists must already exist, because rows whose note id
        // is not a key are skipped.
        for (List<Long> ids : chunks(map)) {
            final RoomSQLiteQuery _statement = DaoSupport.query(
                    "SELECT * FROM attachment WHERE plain_note_id IN (" + placeholders(ids.size()) + ") ORDER BY id ASC", ids.toArray());
            final Cursor _cursor = DBUtil.query(__db, _statement, false);
            try {
                // Only the key index is needed here, since AttachmentDaoImpl.read looks up the
                // other columns itself for each row.
                final int _itemKeyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "plain_note_id");
                while (_cursor.moveToNext()) {
                    // LongSparseArray.get returns null for a key not in the map, which the next
                    // check skips.
                    ArrayList<Attachment> _list = map.get(_cursor.getLong(_itemKeyIndex));
                    if (_list != null) {
                        // The ORDER BY id keeps each note's attachments in ascending id order
                        // within its list.
                        _list.add(AttachmentDaoImpl.read(_cursor));
                    }
                }
            } finally {
                _cursor.close();
                _statement.release();
            }
        }
    }

    /**
     * Fills each list of the map with the recordings of the note id it is keyed by.
     */
    void fetchRecordings(LongSparseArray<ArrayList<Recording>> map) {
        for (List<Long> ids : chunks(map)) {
            final RoomSQLiteQuery _statement = DaoSupport.query(
                    "SELECT * FROM recording WHERE plain_note_id IN (" + placeholders(ids.size()) + ") ORDER BY id ASC", ids.toArray());
            final Cursor _cursor = DBUtil.query(__db, _statement, false);
            try {
                // All six indexes are resolved before the loop, so each row costs only the
                // getters.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
                final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
                final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
                final int _cursorIndexOfPlainNoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "plain_note_id");
                while (_cursor.moveToNext()) {
                    // Recordings of ids not in the map are ignored, as in fetchAttachments.
                    ArrayList<Recording> _list = map.get(_cursor.getLong(_cursorIndexOfPlainNoteId));
                    if (_list != null) {
                        Recording recording = new Recording();
                        recording.setId(_cursor.getLong(_cursorIndexOfId));
                        recording.setPath(_cursor.getString(_cursorIndexOfPath));
                        recording.setName(_cursor.getString(_cursorIndexOfName));
                        recording.setLength(_cursor.getLong(_cursorIndexOfLength));
                        recording.setSize(_cursor.getLong(_cursorIndexOfSize));
                        recording.setPlainNoteId(_cursor.getLong(_cursorIndexOfPlainNoteId));
                        _list.add(recording);
                    }
                }
            } finally {
                _cursor.close();
                _statement.release();
            }
        }
    }

    /**
     * The keys of the map in groups small enough for one IN (...) list.
     */
    private static List<List<Long>> chunks(LongSparseArray<?> map) {
        // The chunk size is RoomDatabase.MAX_BIND_PARAMETER_CNT, 999. For example, 2000 keys give
        // chunks of 999, 999 and 2. An empty map gives an empty list, so the fetch methods run no
        // query at all.
        List<List<Long>> result = new ArrayList<>();
        List<Long> current = new ArrayList<>();
        for (int i = 0, size = map.size(); i < size; i++) {
            current.add(map.keyAt(i));
            if (current.size() == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
                result.add(current);
                current = new ArrayList<>();
            }
        }
        // The trailing partial chunk is added only if it has keys, so no query is ever built with
        // an empty IN list.
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }

    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The first placeholder has no leading comma. For example, count 2 gives "?,?".
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    // ---- Writes ----

    @Override
    public long insertPlainNote(PlainNote plainNote) {
        __db.assertNotSuspendingTransaction();
        // The single insert gets its own transaction and returns the row id reported by the
        // adapter.
        __db.beginTransaction();
        try {
            long id = plainNoteInsertAdapter.insertAndReturnId(plainNote);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Long> insertAttachments(List<Attachment> attachments) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The returned ids are in the same order as the given list.
            List<Long> ids = attachmentInsertAdapter.insertAndReturnIdsList(attachments);
            __db.setTransactionSuccessful();
            return ids;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<Long> insertRecordings(List<Recording> recordings) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // This mirrors insertAttachments, for the recording table.
            List<Long> ids = recordingInsertAdapter.insertAndReturnIdsList(recordings);
            __db.setTransactionSuccessful();
            return ids;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertTrash(Trash trash) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            trashInsertAdapter.insert(trash);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertTrashes(List<Trash> trashes) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list is inserted with one compiled statement inside one transaction.
            trashInsertAdapter.insert(trashes);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteTrashEntries(List<Trash> trashList) {
        // All deletes commit together. Each execute opens a nested transaction inside this one,
        // and a uuid that matches no row deletes nothing without error.
        DaoSupport.inTransaction(__db, () -> {
            for (Trash trash : trashList) {
                DaoSupport.execute(__db, "DELETE FROM trash WHERE uuid = ?", trash.getUuid());
            }
        });
    }

    @Override
    public void deleteTrashesBefore(long syncedTimestamp) {
        // The shared statement takes syncedTimestamp as its only parameter.
        DaoSupport.execute(__db, trashPurgeStatement, syncedTimestamp);
    }

    @Override
    public void deleteNoteByUuid(String uuid) {
        // A uuid that matches no note changes nothing and raises no error.
        DaoSupport.execute(__db, "DELETE FROM plain_note WHERE uuid = ?", uuid);
    }

    @Override
    public void deleteNote(long noteId) {
        DaoSupport.execute(__db, deleteNoteStatement, noteId);
    }

    /**
     * Writes the note's `order`.
     */
    @Override
    public void updateOrder(long noteId, int order) {
        // order is bound first and noteId second, matching the two placeholders. Both are Numbers,
        // so both bind as long.
        DaoSupport.execute(__db, "UPDATE plain_note SET `order` = ? WHERE id = ?", order, noteId);
    }

    /**
     * Clears the time the note's reminder last fired.
     */
    @Override
    public void resetNote(long noteId) {
        DaoSupport.execute(__db, "UPDATE plain_note SET reminder_last_timestamp = 0 WHERE id = ?", noteId);
    }

    /**
     * Sets colour index and custom colour.
     */
    @Override
    public void updateReminderType(long noteId, int reminderType, int reminderRepeat, long syncedTimestamp) {
        // The arguments are bound as reminderType, reminderRepeat, syncedTimestamp, noteId, in the
        // placeholder order of UpdateNoteColorStatement.
        DaoSupport.execute(__db, colorStatement, reminderType, reminderRepeat, syncedTimestamp, noteId);
    }

    @Override
    public void updateNoteBody(long noteId, String body, String searchedString) {
        // The body and the searched string are written together, so search results follow the
        // body.
        DaoSupport.execute(__db, bodyStatement, body, searchedString, noteId);
    }

    /**
     * Sets the label.
     */
    @Override
    public void updateSearchedString(long noteId, String searchedString, long syncedTimestamp) {
        // searchedString is what gets written to the label column, together with synced_timestamp.
        DaoSupport.execute(__db, "UPDATE plain_note SET label = ?, synced_timestamp = ? WHERE id = ?", searchedString, syncedTimestamp, noteId);
    }

    /**
     * Unarchives, restoring the pinned flag.
     */
    @Override
    public void updatePinned(long noteId, boolean pinned, long syncedTimestamp) {
        // pinned is a Boolean, so it is bound as 1 or 0.
        DaoSupport.execute(__db, unarchivePinnedStatement, pinned, syncedTimestamp, noteId);
    }

    /**
     * Takes the note out of the trash, restoring pin, reminder and sticky state.
     */
    @Override
    public void updateNoteStatus(long noteId, boolean pinned, int reminderType, int reminderRepeat, long reminderTimestamp,
                                 long reminderEndTimestamp, long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency,
                                 int reminderDayOfWeekBitwise, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp) {
        // Thirteen values are bound positionally. Booleans become 1 or 0, numbers become long, and
        // stickyIcon is first converted to its integer code by StickyIconLookup. noteId comes
        // last, for the WHERE clause.
        DaoSupport.execute(__db, restoreWithStateStatement, pinned, reminderType, reminderRepeat, reminderTimestamp,
                reminderEndTimestamp, reminderActiveTimestamp, reminderLastTimestamp, reminderRepeatFrequency,
                reminderDayOfWeekBitwise, sticky, StickyIconLookup.stickyIconToCode(stickyIcon), syncedTimestamp, noteId);
    }

    /**
     * Archives the note, restoring pin, reminder and sticky state.
     */
    @Override
    public void updateNoteStatusSticky(long noteId, boolean pinned, int reminderType, int reminderRepeat, long reminderTimestamp, long reminderEndTimestamp,
                                       long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency, long reminderDayOfWeekBitwise,
                                       boolean sticky, StickyIcon stickyIcon, long syncedTimestamp) {
        // This uses the same argument order as updateNoteStatus. reminderDayOfWeekBitwise is a
        // long here and an int there, and both bind as long through Number.
        DaoSupport.execute(__db, archiveWithStateStatement, pinned, reminderType, reminderRepeat, reminderTimestamp,
                reminderEndTimestamp, reminderActiveTimestamp, reminderLastTimestamp, reminderRepeatFrequency,
                reminderDayOfWeekBitwise, sticky, StickyIconLookup.stickyIconToCode(stickyIcon), syncedTimestamp, noteId);
    }

    @Override
    public void updateSticky(long noteId, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp) {
        // sticky is bound as 1 or 0, and the icon as its StickyIconLookup code.
        DaoSupport.execute(__db, stickyStatement, sticky, StickyIconLookup.stickyIconToCode(stickyIcon), syncedTimestamp, noteId);
    }

    @Override
    public void updateChecked(long noteId, boolean checked, long syncedTimestamp) {
        DaoSupport.execute(__db, checkedStatement, checked, syncedTimestamp, noteId);
    }

    @Override
    public void updateLocked(long noteId, boolean locked, long syncedTimestamp) {
        DaoSupport.execute(__db, lockedStatement, locked, syncedTimestamp, noteId);
    }

    /**
     * Sets reminder_active_timestamp, the next occurrence.
     */
    @Override
    public void updateReminderTimes(long noteId, long nextTimestamp, long syncedTimestamp) {
        // The order nextTimestamp, syncedTimestamp, noteId matches the statement's placeholders.
        DaoSupport.execute(__db, reminderActiveStatement, nextTimestamp, syncedTimestamp, noteId);
    }

    @Override
    public void updateReminderFull(long noteId, int reminderType, int reminderRepeat, long reminderTimestamp, long reminderEndTimestamp,
                                   long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency, int reminderDayOfWeekBitwise,
                                   long syncedTimestamp) {
        // Ten values are bound in column order, with noteId last for the WHERE clause.
        DaoSupport.execute(__db, reminderStatement, reminderType, reminderRepeat, reminderTimestamp, reminderEndTimestamp,
                reminderActiveTimestamp, reminderLastTimestamp, reminderRepeatFrequency, reminderDayOfWeekBitwise, syncedTimestamp, noteId);
    }

    /**
     * Archives the note.
     */
    @Override
    public void updateTrashedTime(long noteId, long trashedTimestamp) {
        DaoSupport.execute(__db, archiveStatement, trashedTimestamp, noteId);
    }

    /**
     * Sets reminder_last_timestamp, the time the reminder fired.
     */
    @Override
    public void updateReminderTimestamp(long noteId, long reminderTimestamp, long syncedTimestamp) {
        // The fired time comes first, then syncedTimestamp, then noteId.
        DaoSupport.execute(__db, reminderLastStatement, reminderTimestamp, syncedTimestamp, noteId);
    }

    /**
     * Moves the note to the trash.
     */
    @Override
    public void updateNoteTimestamps(long noteId, long trashedTimestamp, long syncedTimestamp) {
        // trashedTimestamp and syncedTimestamp are bound before noteId.
        DaoSupport.execute(__db, trashStatement, trashedTimestamp, syncedTimestamp, noteId);
    }

    /**
     * Unarchives the note.
     */
    @Override
    public void updateNoteOrder(long noteId, long syncedTimestamp) {
        DaoSupport.execute(__db, unarchiveStatement, syncedTimestamp, noteId);
    }

    /**
     * Takes the note out of the trash.
     */
    @Override
    public void updateSyncedAt(long noteId, long syncedTimestamp) {
        DaoSupport.execute(__db, restoreStatement, syncedTimestamp, noteId);
    }

    /**
     * Sets pinned.
     */
    @Override
    public void updateArchived(long noteId, boolean pinned, long modifiedTimestamp) {
        // The modifiedTimestamp argument is what gets written to the synced_timestamp column.
        DaoSupport.execute(__db, "UPDATE plain_note SET pinned = ?, synced_timestamp = ? WHERE id = ?", pinned, modifiedTimestamp, noteId);
    }

    @Override
    public void updateUuidField(String originalUuid, String uuid, long noteModifiedAt) {
        // The row is matched by its old uuid. modified_timestamp, not synced_timestamp, is
        // written.
        DaoSupport.execute(__db, "UPDATE plain_note SET uuid = ?, modified_timestamp = ? WHERE uuid = ?", uuid, noteModifiedAt, originalUuid);
    }

    /**
     * Clears the reminder.
     */
    @Override
    public void updateNoteTimestamp(long noteId, long syncedTimestamp) {
        // syncedTimestamp is the first parameter and noteId the second.
        DaoSupport.execute(__db, resetReminderStatement, syncedTimestamp, noteId);
    }

    // ---- The loops of NoteDao, each in one transaction ----

    @Override
    public long insertNote(Note note) {
        // setTransactionSuccessful runs only if super.insertNote returns normally. On an
        // exception, endTransaction ends the transaction unmarked, so every row super wrote is
        // rolled back.
        __db.beginTransaction();
        try {
            long id = super.insertNote(note);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertNoteWithReminders(Note note, List<TabOrderEntry> tabOrderEntries) {
        // The same pattern keeps the note write and the tab order entries handled by super in one
        // commit.
        __db.beginTransaction();
        try {
            long id = super.insertNoteWithReminders(note, tabOrderEntries);
            __db.setTransactionSuccessful();
            return id;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertNotes(List<Note> notes) {
        // This uses the same all-or-nothing wrapper as the other loops, written with
        // DaoSupport.inTransaction.
        DaoSupport.inTransaction(__db, () -> super.insertNotes(notes));
    }

    @Override
    public void moveNotesToTrash(List<Note> notes) {
        DaoSupport.inTransaction(__db, () -> super.moveNotesToTrash(notes));
    }

    @Override
    public void emptyTrash() {
        // A method reference to super is enough because the base method takes no arguments.
        DaoSupport.inTransaction(__db, super::emptyTrash);
    }

    @Override
    public void moveNotes(List<Long> ids, int newLabelId, int reminderCalendar, List<TabOrderEntry> tabOrderEntries, long syncedTimestamp) {
        // Moving a batch between labels, with its order entries, commits in one step or not at
        // all.
        DaoSupport.inTransaction(__db, () -> super.moveNotes(ids, newLabelId, reminderCalendar, tabOrderEntries, syncedTimestamp));
    }

    @Override
    public void updatePinnedAndReminders(List<Long> ids, boolean checked, List<NoteStatus> toChange, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updatePinnedAndReminders(ids, checked, toChange, syncedTimestamp));
    }

    @Override
    public void updatePinnedWithReminders(List<Long> ids, boolean pinned, List<NoteStatus> toChange, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updatePinnedWithReminders(ids, pinned, toChange, syncedTimestamp));
    }

    @Override
    public void updateReminderStates(List<NoteItem> items, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateReminderStates(items, syncedTimestamp));
    }

    @Override
    public void updateReminderFields(List<NoteItem> items, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateReminderFields(items, syncedTimestamp));
    }

    @Override
    public void discardNotes(List<Long> ids, long trashedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.discardNotes(ids, trashedTimestamp));
    }

    @Override
    public void restoreFromTrash(List<TrashedNoteKey> trashedNoteKeys, long syncedTimestamp) {
        // A failure while restoring any one key rolls back the restores before it.
        DaoSupport.inTransaction(__db, () -> super.restoreFromTrash(trashedNoteKeys, syncedTimestamp));
    }

    @Override
    public void removeNotes(List<Long> ids, long trashedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.removeNotes(ids, trashedTimestamp));
    }

    @Override
    public void restoreNotes(List<Long> ids, long restoredTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.restoreNotes(ids, restoredTimestamp));
    }

    @Override
    public void restoreAndPin(List<Long> notesToRestore, long modifiedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.restoreAndPin(notesToRestore, modifiedTimestamp));
    }

    @Override
    public void resetAllNotes() {
        // Resetting all notes happens in one transaction, so a failure leaves every note
        // untouched.
        DaoSupport.inTransaction(__db, super::resetAllNotes);
    }

    @Override
    public void updateStickyNotes(List<Long> ids, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateStickyNotes(ids, sticky, stickyIcon, syncedTimestamp));
    }

    @Override
    public void updateOrders(List<TabOrderEntry> tabOrderEntries) {
        DaoSupport.inTransaction(__db, () -> super.updateOrders(tabOrderEntries));
    }

    @Override
    public void saveNotesWithReminders(List<Note> notes, List<TabOrderEntry> tabOrderEntries) {
        // The notes and their tab order entries are written as one unit.
        DaoSupport.inTransaction(__db, () -> super.saveNotesWithReminders(notes, tabOrderEntries));
    }

    @Override
    public void updateNotesWithReminders(List<Long> ids, List<TabOrderEntry> tabOrderEntries, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateNotesWithReminders(ids, tabOrderEntries, syncedTimestamp));
    }

    @Override
    public void updateNoteStrings(List<Long> ids, String searchedString, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateNoteStrings(ids, searchedString, syncedTimestamp));
    }

    @Override
    public void updateNotesWithTimestamp(List<Long> ids, long trashedTimestamp, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updateNotesWithTimestamp(ids, trashedTimestamp, syncedTimestamp));
    }

    @Override
    public void updatePinStates(List<NoteData> items, long syncedTimestamp) {
        DaoSupport.inTransaction(__db, () -> super.updatePinStates(items, syncedTimestamp));
    }

    @Override
    public void updatePinnedNotes(List<Long> ids, boolean pinned, long modifiedTimestamp) {
        // This is the last of the wrapped loops. Each one delegates to super and adds only the
        // transaction.
        DaoSupport.inTransaction(__db, () -> super.updatePinnedNotes(ids, pinned, modifiedTimestamp));
    }
}
