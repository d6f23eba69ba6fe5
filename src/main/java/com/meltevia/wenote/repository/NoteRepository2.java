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

/**
 * Single shared instance. Every method reads WeNoteRoomDatabase.getInstance().noteDao() at call
 * time. The Async methods queue their work on DatabaseSync's single-thread executor and return
 * before it runs. Queued work runs one task at a time in submission order. The other methods run
 * on the caller's thread and block until the DAO returns.
 */
public enum NoteRepository2 {
    INSTANCE;

    public LiveData<List<Note>> observeActiveNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeActiveNotes();
    }

    public LiveData<List<Note>> observeTrashedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeTrashedNotes();
    }

    public LiveData<Note> observeNoteById(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeNoteById(id);
    }

    public Note getNoteById(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNoteById(id);
    }

    public List<Note> getNotesByTab(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNotesByTab(tabId);
    }

    public List<Note> getNotesForTabId(long id) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNotesForTabId(id);
    }

    public LiveData<Integer> observeNoteCount() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeNoteCount();
    }

    public LiveData<List<Note>> observeArchivedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeArchivedNotes();
    }

    public List<Note> getArchivedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getArchivedNotes();
    }

    public List<Note> getPinnedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getPinnedNotes();
    }

    public LiveData<List<Note>> observeReminderNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeReminderNotes();
    }

    public List<Note> getReminderNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getReminderNotes();
    }

    public LiveData<List<Note>> observeLockedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeLockedNotes();
    }

    public List<Note> getLockedNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getLockedNotes();
    }

    public LiveData<List<Note>> observeSearchNotes(String query) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeSearchNotes(query);
    }

    public LiveData<List<Note>> observeNotesByLabel(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeNotesByLabel(label);
    }

    public LiveData<List<Note>> observeUnfiledNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeUnfiledNotes();
    }

    public List<Note> getUnfiledNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getUnfiledNotes();
    }

    public List<Note> getNotesByLabel(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNotesByLabel(label);
    }

    public List<Note> getVisibleNotes() {
        return WeNoteRoomDatabase.getInstance().noteDao().getVisibleNotes();
    }

    /**
     * Queued form of removeTabs, so it too only rewrites tab orders.
     */
    public void removeTabsAsync(final List<TabOrderEntry> orders) {
        DatabaseSync.getExecutor().execute(() -> removeTabs(orders));
    }

    public void setNotesTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesTab(ids, tabId));
    }

    public void addNotesToTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().addNotesToTab(ids, tabId));
    }

    public void removeNotesFromTabAsync(final List<Long> ids, final long tabId) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().removeNotesFromTab(ids, tabId));
    }

    public void deleteTrashItemsAsync(final List<TrashedNoteKey> keys, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().deleteTrashItems(keys, timestamp));
    }

    /**
     * Runs on the caller's thread and returns whatever insertNoteWithTabOrders returns.
     */
    public long insertNote(Note note, List<TabOrderEntry> tabOrders) {
        return WeNoteRoomDatabase.getInstance().noteDao().insertNoteWithTabOrders(note, tabOrders);
    }

    public List<Note> getNotesInTabSync(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().getNotesInTab(tabId);
    }

    public LiveData<Integer> observeLabelNoteCount(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeLabelNoteCount(label);
    }

    public LiveData<Integer> observeTrashCount() {
        return WeNoteRoomDatabase.getInstance().noteDao().observeTrashCount();
    }

    /**
     * The only call here is updateTabOrders. Removing tabs is expressed as the new order list the
     * caller passes in; nothing else is deleted in this method.
     */
    public void removeTabs(List<TabOrderEntry> tabOrders) {
        WeNoteRoomDatabase.getInstance().noteDao().updateTabOrders(tabOrders);
    }

    public boolean hasTabNotes(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().hasTabNotes(tabId);
    }

    public LiveData<Integer> observeLabelCount(String label) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeLabelCount(label);
    }

    public LiveData<Integer> observeTabNoteCount(long tabId) {
        return WeNoteRoomDatabase.getInstance().noteDao().observeTabNoteCount(tabId);
    }

    /**
     * Queued form of insertNote. The value insertNote returns is dropped, so callers that need it
     * must call insertNote on a worker thread.
     */
    public void saveNoteWithTabsAsync(final Note note, final List<TabOrderEntry> tabOrders) {
        DatabaseSync.getExecutor().execute(() -> insertNote(note, tabOrders));
    }

    /**
     * Blocking variant. setNotesFlagsAsync wraps exactly this call, so both paths write the same
     * flags.
     */
    public void setNotesFlagsSync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().setNotesFlags(ids, isArchived, statuses, timestamp);
    }

    public void setNotesFlagsAsync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> setNotesFlagsSync(ids, isArchived, statuses, timestamp));
    }

    public void updateNotesTabAsync(final List<Long> noteIds, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateNotesTab(noteIds, timestamp));
    }

    public void updateNotesOrderAsync(final List<Long> ids, final int fromPosition, final int toPosition, final List<TabOrderEntry> noteOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().updateNotesOrder(ids, fromPosition, toPosition, noteOrders, timestamp));
    }

    /**
     * Attachments are replaced first and tab orders written second, in one queued task. Because
     * the executor has a single thread, no other task queued there can run between the two calls.
     */
    public void replaceNoteAttachmentsAsync(final List<NoteItem> notes, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.replaceNoteAttachments(notes, timestamp);
            noteDao.updateTabOrders(tabOrders);
        });
    }

    public void setNotesStickyAsync(final List<Long> ids, final boolean isSticky, final StickyIcon stickyIcon, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesSticky(ids, isSticky, stickyIcon, timestamp));
    }

    public void setNotesFlagsWithTabsAsync(final List<Long> ids, final boolean isArchived, final List<NoteStatus> statuses, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesFlagsWithTabs(ids, isArchived, statuses, timestamp));
    }

    /**
     * Same two-step shape as replaceNoteAttachmentsAsync: labels first, then tab orders, in one
     * queued task.
     */
    public void addNoteLabelsAsync(final List<NoteItem> items, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.addNoteLabels(items, timestamp);
            noteDao.updateTabOrders(tabOrders);
        });
    }

    public void saveNotesAsync(final List<Note> notes, final List<TabOrderEntry> tabOrders) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().saveNotes(notes, tabOrders));
    }

    /**
     * Wraps the id in a one-element fixed-size list, so the batch path also handles the
     * single-note case.
     */
    public void setNoteStickyAsync(long id, boolean isSticky, StickyIcon stickyIcon, long timestamp) {
        setNotesStickyAsync(Arrays.asList(id), isSticky, stickyIcon, timestamp);
    }

    /**
     * Queued form of deleteNotesPermanently.
     */
    public void deleteNotesAsync(final List<Note> notes) {
        DatabaseSync.getExecutor().execute(() -> deleteNotesPermanently(notes));
    }

    /**
     * Rows are deleted inside a Room transaction. Then every attachment and recording file is
     * removed by the path the in-memory Note holds, so the passed notes must carry their
     * attachments and recordings. File.delete returns false rather than throwing, so a file that
     * is already gone is skipped silently.
     */
    public void deleteNotesPermanently(final List<Note> notes) {
        WeNoteRoomDatabase.getInstance().runInTransaction(() -> {
            WeNoteRoomDatabase.getInstance().noteDao().deleteNotes(notes);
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
     * Same two-step shape again: tabs of the notes first, then tab orders, in one queued task.
     */
    public void replaceNoteTabsAsync(final List<NoteData> notes, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> {
            NoteDao noteDao = WeNoteRoomDatabase.getInstance().noteDao();
            noteDao.replaceNoteTabs(notes, timestamp);
            noteDao.updateTabOrders(tabOrders);
        });
    }

    public void setNotesLabelAsync(final List<Long> noteIds, final String label, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesLabel(noteIds, label, timestamp));
    }

    public void setNotesPinnedAsync(final List<Long> noteIds, final boolean isPinned, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesPinned(noteIds, isPinned, timestamp));
    }

    public void setNotesTabIdAsync(final List<Long> noteIds, final long tabId, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesTabId(noteIds, tabId, timestamp));
    }

    public void setNotesTabsAsync(final List<Long> noteIds, final List<TabOrderEntry> tabOrders, final long timestamp) {
        DatabaseSync.getExecutor().execute(() -> WeNoteRoomDatabase.getInstance().noteDao().setNotesTabs(noteIds, tabOrders, timestamp));
    }

    /**
     * Runs on the caller's thread, unlike the Async methods, so it must not be called from the
     * main thread.
     */
    public void moveNotesBetweenTabs(final long sourceTabId, final long targetTabId, final long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().moveNotesBetweenTabs(sourceTabId, targetTabId, timestamp);
    }

    /**
     * Also runs on the caller's thread; same threading rule as moveNotesBetweenTabs.
     */
    public void copyNotesBetweenTabs(long sourceTabId, long targetTabId, long timestamp) {
        WeNoteRoomDatabase.getInstance().noteDao().copyNotesBetweenTabs(sourceTabId, targetTabId, timestamp);
    }
}
