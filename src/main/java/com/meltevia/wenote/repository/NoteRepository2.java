/*
 * Serves note reads and writes on the live notes database, plus a few reads on other notes
 * database files opened through DatabaseRegistry. Reads come as LiveData queries for the caller to
 * observe, or as plain lists, counts and booleans returned on the calling thread. Writes with the
 * Async suffix are queued on DatabaseSync's single-thread executor, so they run one at a time in
 * call order, behind any sync or restore already queued there; the other writes run on the calling
 * thread. Several Async writes pair a change of note fields with an updateOrders call on the
 * caller's tab order list.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.note.NoteData;
import com.meltevia.wenote.note.NoteItem;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.trash.TrashedNoteKey;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public enum NoteRepository2 {
    INSTANCE;

    public LiveData<List<Note>> observeActiveNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveChecked();
    }

    public LiveData<List<Note>> observeTrashedNotes() {
        // Returns the DAO's getLiveLocked query, the same one getNotes(dbFile) runs on a backup
        // file.
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveLocked();
    }

    public LiveData<Note> observeNoteById(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveNote(id);
    }

    public Note getNoteById(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNote(id);
    }

    /**
     * Returns the DAO's getReminderNotes result for tabId; getNotesForTabId uses getNotesByFolder
     * and getNotesInTabSync uses findNotes, so check the DAO queries before choosing one of the
     * three.
     */
    public List<Note> getNotesByTab(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().getReminderNotes(tabId);
    }

    public List<Note> getNotesForTabId(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNotesByFolder(id);
    }

    public LiveData<Integer> observeNoteCount() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveNoteCount();
    }

    public LiveData<List<Note>> observeArchivedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveNotes();
    }

    /**
     * Runs the DAO's getReminderList on the calling thread, while getReminderNotes below runs
     * getNoteList.
     */
    public List<Note> getArchivedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getReminderList();
    }

    public List<Note> getPinnedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getPinnedNotes();
    }

    public LiveData<List<Note>> observeReminderNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveReminders();
    }

    public List<Note> getReminderNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getNoteList();
    }

    public LiveData<List<Note>> observeLockedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveTrash();
    }

    public List<Note> getLockedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getDeletedNotes();
    }

    public LiveData<List<Note>> observeSearchNotes(String query) {
        return WeNoteRoomDatabase.getInstance().noteDao().searchLiveNotes(query);
    }

    public LiveData<List<Note>> observeNotesByLabel(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().findLiveNotes(label);
    }

    public LiveData<List<Note>> observeUnfiledNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveArchived();
    }

    public List<Note> getUnfiledNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getAllActive();
    }

    public List<Note> getNotesByLabel(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().searchNotes(label);
    }

    public List<Note> getVisibleNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLockedNotes();
    }

    /**
     * Queued form of updateNoteOrders, so it too only rewrites note orders.
     */
    public void updateNoteOrdersAsync(final List<TabOrderEntry> orders) {
        DatabaseSync.getExecutor().execute(() -> updateNoteOrders(orders));
    }

    /**
     * Queues the DAO's removeNotes with ids and tabId; the next two methods queue restoreAndPin
     * and restoreNotes the same way, each running only after all earlier queued tasks.
     */
    public void setNotesTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().removeNotes(ids, tabId));
    }

    public void addNotesToTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().restoreAndPin(ids, tabId));
    }

    public void removeNotesFromTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().restoreNotes(ids, tabId));
    }

    /**
     * The caller supplies the timestamp, so several queued calls can share one value.
     */
    public void deleteTrashItemsAsync(final List<TrashedNoteKey> keys, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().restoreFromTrash(keys, timestamp));
    }

    /**
     * Synchronous; returns the long from the DAO's insertNoteWithReminders. saveNoteWithTabsAsync
     * queues this same call and drops that value.
     */
    public long insertNote(Note note, List<TabOrderEntry> tabOrders) {
        return WeNoteRoomDatabase.getInstance().noteDao().insertNoteWithReminders(note, tabOrders);
    }

    public List<Note> getNotesInTabSync(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().findNotes(tabId);
    }

    public LiveData<Integer> observeLabelNoteCount(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().countSearchResults(label);
    }

    public LiveData<Integer> observeTrashCount() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLiveItemCount();
    }

    /**
     * Writes the note positions the caller passes in; nothing else changes in this method.
     */
    public void updateNoteOrders(List<TabOrderEntry> tabOrders) {
        WeNoteRoomDatabase.getInstance().noteDao().updateOrders(tabOrders);
    }

    /**
     * Loads the whole note list for the tab just to test emptiness; an empty list gives false.
     */
    public boolean hasTabNotes(long tabId) {
        return !getNotesInTabSync(tabId).isEmpty();
    }

    public LiveData<Integer> observeLabelCount(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().countLiveMatches(label);
    }

    public LiveData<Integer> observeTabNoteCount(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNoteCount(tabId);
    }

    public void saveNoteWithTabsAsync(final Note note, final List<TabOrderEntry> tabOrders) {
        DatabaseSync.getExecutor().execute(() -> insertNote(note, tabOrders));
    }

    /**
     * Synchronous form, which setNotesFlagsAsync queues unchanged; setNotesFlagsWithTabsAsync
     * looks alike but calls updatePinnedAndReminders instead of updatePinnedWithReminders.
     */
    public void setNotesFlagsSync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().updatePinnedWithReminders(ids, isArchived, statuses, timestamp);
    }

    public void setNotesFlagsAsync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> setNotesFlagsSync(ids, isArchived, statuses, timestamp));
    }

    /**
     * Like every queued write here, this passes the caller's timestamp straight to the DAO; this
     * class never reads the clock.
     */
    public void updateNotesTabAsync(final List<Long> noteIds, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().discardNotes(noteIds, timestamp));
    }

    public void updateNotesOrderAsync(final List<Long> ids, final int fromPosition, final int toPosition, final List<TabOrderEntry> noteOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().moveNotes(ids, fromPosition, toPosition, noteOrders, timestamp));
    }

    /**
     * The two DAO calls run back to back on the executor thread with no transaction opened here
     * around them; as the executor has one thread, no other queued task runs between them.
     */
    public void replaceNoteAttachmentsAsync(final List<NoteItem> notes, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.updateReminderStates(notes, timestamp);
            noteDao.updateOrders(tabOrders);
        });
    }

    public void setNotesStickyAsync(final List<Long> ids, final boolean isSticky, final StickyIcon stickyIcon, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateStickyNotes(ids, isSticky, stickyIcon, timestamp));
    }

    public void setNotesFlagsWithTabsAsync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updatePinnedAndReminders(ids, isArchived, statuses, timestamp));
    }

    /**
     * Same pattern as replaceNoteAttachmentsAsync, with updateReminderFields first and
     * updateOrders second.
     */
    public void addNoteLabelsAsync(final List<NoteItem> items, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.updateReminderFields(items, timestamp);
            noteDao.updateOrders(tabOrders);
        });
    }

    public void saveNotesAsync(final List<Note> notes, final List<TabOrderEntry> tabOrders) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().saveNotesWithReminders(notes, tabOrders));
    }

    /**
     * Wraps the single id in a fixed-size list and queues it through setNotesStickyAsync.
     */
    public void setNoteStickyAsync(long id, boolean isSticky, StickyIcon stickyIcon, long timestamp) {
        setNotesStickyAsync(Arrays.asList(id), isSticky, stickyIcon, timestamp);
    }

    public void deleteNotesAsync(final List<Note> notes) {
        DatabaseSync.getExecutor().execute(() -> deleteNotesPermanently(notes));
    }

    /**
     * Moving the rows to trash and deleting the files share the transaction block, but the file
     * deletes are not database work and are not undone on rollback; File.delete just returns false
     * for a missing file and the loop continues.
     */
    public void deleteNotesPermanently(final List<Note> notes) {
        WeNoteRoomDatabase.getInstance().runInTransaction(() -> {
            WeNoteRoomDatabase.getInstance().noteDao().moveNotesToTrash(notes);
            for (Note note : notes) {
                for (Attachment attachment : note.getAttachments()) {
                    File file = new File(attachment.getPath());
                    file.delete();
                }
                for (Recording recording : note.getRecordings()) {
                    File file = new File(recording.getPath());
                    file.delete();
                }
            }
        });
    }

    /**
     * Same pattern again, with updatePinStates followed by updateOrders.
     */
    public void replaceNoteTabsAsync(final List<NoteData> notes, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.updatePinStates(notes, timestamp);
            noteDao.updateOrders(tabOrders);
        });
    }

    public void setNotesLabelAsync(final List<Long> noteIds, final String label, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateNoteStrings(noteIds, label, timestamp));
    }

    public void setNotesPinnedAsync(final List<Long> noteIds, final boolean isPinned, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updatePinnedNotes(noteIds, isPinned, timestamp));
    }

    public void setNotesTabIdAsync(final List<Long> noteIds, final long tabId, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateNotesWithTimestamp(noteIds, tabId, timestamp));
    }

    public void setNotesTabsAsync(final List<Long> noteIds, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateNotesWithReminders(noteIds, tabOrders, timestamp));
    }

    /**
     * Runs the DAO's updateReminderTimestamp on the calling thread with both tab ids and the
     * timestamp; copyNotesBetweenTabs does the same with updateReminderTimes.
     */
    public void moveNotesBetweenTabs(final long sourceTabId, final long targetTabId, final long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().updateReminderTimestamp(sourceTabId, targetTabId, timestamp);
    }

    public void copyNotesBetweenTabs(long sourceTabId, long targetTabId, long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().updateReminderTimes(sourceTabId, targetTabId, timestamp);
    }

    public boolean plainNoteExists(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().isNoteExists(id);
    }

    /**
     * Live notes (all but the trashed ones) of the notes database in the file dbFile, such as a
     * local backup. The file is opened through DatabaseRegistry.
     */
    public LiveData<List<Note>> getNotes(String dbFile) {
        return DatabaseRegistry.INSTANCE.getDatabase(dbFile).noteDao().getLiveLocked();
    }

    /**
     * Like getNotes(dbFile), keeping the notes whose text or label matches the LIKE pattern.
     */
    public LiveData<List<Note>> searchNotes(String dbFile, String likePattern) {
        return DatabaseRegistry.INSTANCE.getDatabase(dbFile).noteDao().findLiveNotes(likePattern);
    }

    /**
     * Number of notes in the notes database in the file dbFile.
     */
    public int countNotes(String dbFile) {
        // Unlike the two LiveData reads above, this queries the file at once on the calling
        // thread.
        return DatabaseRegistry.INSTANCE.getDatabase(dbFile).noteDao().getNoteTotal();
    }
}
