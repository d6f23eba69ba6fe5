/*
 * Declares the note data-access operations as abstract queries and single-row updates, and builds
 * batch operations on top of them. Most concrete methods loop over a list of ids or notes and make
 * one abstract call per element, so an empty list writes nothing. Several re-rank a list with
 * AppUtils.sortNotes and a sort setting from WeNoteOptions, then write the result back through
 * updateOrders, which makes one updateOrder call per TabOrderEntry. insertNote checks the reminder
 * fields and inserts the plain note. It then points attachments and recordings at the new id,
 * inserts them, schedules the reminder and refreshes the sticky notification.
 */
package com.meltevia.wenote.repository;

import androidx.lifecycle.LiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.Trash;
import com.meltevia.wenote.note.NoteData;
import com.meltevia.wenote.note.NoteItem;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.trash.TrashedNoteKey;

import java.util.List;

public abstract class NoteDao {
    abstract public Note getNote(long noteId);

    abstract public LiveData<Note> getLiveNote(long noteId);

    abstract public List<Note> getAllNotes();

    abstract public List<Note> getNotesByFolder(long listId);

    abstract public List<Note> findNotes(long id);

    abstract public LiveData<Integer> getNoteCount(long listId);

    abstract public LiveData<Integer> getLiveNoteCount();

    abstract public LiveData<Integer> getLiveItemCount();

    abstract public int countByLabel(String folderId);

    abstract public int getNoteTotal();

    abstract public List<Note> getReminderNotes(long tabID);

    abstract public boolean isNoteExists(long noteId);

    abstract public boolean hasNotes();

    abstract public LiveData<List<Note>> getLiveReminders();

    abstract public List<Note> getReminderList();

    abstract public List<Note> getAllActive();

    abstract public List<Note> getNoteList();

    abstract public List<Note> getLockedNotes();

    abstract public LiveData<List<Note>> getLiveLocked();

    abstract public List<Note> getCheckedNotes();

    abstract public LiveData<List<Note>> getLiveChecked();

    abstract public List<Note> getPinnedNotes();

    abstract public LiveData<List<Note>> getLiveArchived();

    abstract public LiveData<List<Note>> getLiveNotes();

    abstract public List<Note> getDeletedNotes();

    abstract public LiveData<List<Note>> getLiveTrash();

    abstract public List<Trash> getAllTrash();

    abstract public LiveData<Integer> countLiveMatches(String searchedString);

    abstract public LiveData<Integer> countSearchResults(String searchedString);

    abstract public List<Note> searchNotes(String query);

    abstract public LiveData<List<Note>> searchLiveNotes(String query);

    abstract public LiveData<List<Note>> findLiveNotes(String query);

    abstract public void updateOrder(long noteId, int order);

    abstract public void deleteNote(long noteId);

    abstract public void resetNote(long noteId);

    abstract public void updateReminderType(long noteId, int reminderType, int reminderRepeat, long syncedTimestamp);

    abstract public void updateNoteBody(long noteId, String body, String searchedString);

    abstract public void updateSearchedString(long noteId, String searchedString, long syncedTimestamp);

    abstract public void updatePinned(long noteId, boolean pinned, long syncedTimestamp);

    abstract public void updateNoteStatus(long noteId, boolean pinned, int reminderType, int reminderRepeat, long reminderTimestamp,
                                   long reminderEndTimestamp, long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency,
                                   int reminderDayOfWeekBitwise, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp);

    abstract public void updateNoteStatusSticky(long noteId, boolean pinned, int reminderType, int reminderRepeat, long reminderTimestamp, long reminderEndTimestamp,
                                         long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency, long reminderDayOfWeekBitwise,
                                         boolean sticky, StickyIcon stickyIcon, long syncedTimestamp);

    abstract public void updateSticky(long noteId, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp);

    abstract public void updateChecked(long noteId, boolean checked, long syncedTimestamp);

    abstract public void updateLocked(long noteId, boolean locked, long syncedTimestamp);

    abstract public void updateReminderTimes(long noteId, long nextTimestamp, long syncedTimestamp);

    abstract public void updateReminderFull(long noteId, int reminderType, int reminderRepeat, long reminderTimestamp, long reminderEndTimestamp,
                                     long reminderActiveTimestamp, long reminderLastTimestamp, int reminderRepeatFrequency, int reminderDayOfWeekBitwise,
                                     long syncedTimestamp);

    abstract public void updateTrashedTime(long noteId, long trashedTimestamp);

    abstract public void updateReminderTimestamp(long noteId, long reminderTimestamp, long syncedTimestamp);

    abstract public void updateNoteTimestamps(long noteId, long trashedTimestamp, long syncedTimestamp);

    abstract public void updateNoteOrder(long noteId, long syncedTimestamp);

    abstract public void updateSyncedAt(long noteId, long syncedTimestamp);

    /**
     * Writes the tab orders before touching any note. It then calls updateReminderType once per
     * id, passing newLabelId as its reminderType argument and reminderCalendar as its
     * reminderRepeat argument, with the same syncedTimestamp for all.
     */
    public void moveNotes(List<Long> ids, int newLabelId, int reminderCalendar, List<TabOrderEntry> tabOrderEntries, long syncedTimestamp) {
        updateOrders(tabOrderEntries);
        for (long id : ids) {
            updateReminderType(id, newLabelId, reminderCalendar, syncedTimestamp);
        }
    }

    /**
     * Sets the checked flag on every id first. It then rewrites the body and searched string of
     * each NoteStatus's note.
     */
    public void updatePinnedAndReminders(List<Long> ids, boolean checked, List<NoteStatus> toChange, long syncedTimestamp) {
        for (long id : ids) {
            updateChecked(id, checked, syncedTimestamp);
        }
        // These body updates take no synced timestamp, so only the checked writes above carry
        // syncedTimestamp.
        for (NoteStatus statusSet : toChange) {
            updateNoteBody(statusSet.id, statusSet.body, statusSet.searchedString);
        }
    }

    /**
     * For each item, reads the pinned, reminder and sticky fields from its PlainNote and writes
     * them through updateNoteStatusSticky with one shared syncedTimestamp. Reminder type and
     * repeat are stored by their code. The day-of-week set is stored by its bitwise value, widened
     * to long here because updateNoteStatusSticky takes a long. Compare updateReminderFields,
     * which passes an int to updateNoteStatus.
     */
    public void updateReminderStates(List<NoteItem> items, long syncedTimestamp) {
        for (NoteItem noteItem : items) {
            PlainNote plainNote = noteItem.note.getPlainNote();
            long noteId = plainNote.getId();
            boolean isPinned = plainNote.isPinned();
            int reminderType = plainNote.getReminderType().code;
            int reminderRepeat = plainNote.getReminderRepeat().code;
            long reminderTimestamp = plainNote.getReminderTimestamp();
            long reminderEndTimestamp = plainNote.getReminderEndTimestamp();
            long reminderActiveTimestamp = plainNote.getReminderActiveTimestamp();
            long reminderLastTimestamp = plainNote.getReminderLastTimestamp();
            int reminderRepeatFrequency = plainNote.getReminderRepeatFrequency();
            long reminderDayOfWeekBitwise = plainNote.getReminderDayOfWeekBitwise().bitwise;
            boolean isSticky = plainNote.isSticky();
            StickyIcon stickyIcon = plainNote.getStickyIcon();
            updateNoteStatusSticky(noteId, isPinned, reminderType, reminderRepeat, reminderTimestamp,
                    reminderEndTimestamp, reminderActiveTimestamp, reminderLastTimestamp, reminderRepeatFrequency, reminderDayOfWeekBitwise,
                    isSticky, stickyIcon, syncedTimestamp);
        }
    }

    /**
     * Stamps every id with the same trashedTimestamp through updateTrashedTime and changes nothing
     * else.
     */
    public void discardNotes(List<Long> ids, long trashedTimestamp) {
        for (long id : ids) {
            updateTrashedTime(id, trashedTimestamp);
        }
    }

    /**
     * Unlike updateNotesWithTimestamp, each key supplies its own trashedTimestamp, while every key
     * shares syncedTimestamp.
     */
    public void restoreFromTrash(List<TrashedNoteKey> trashedNoteKeys, long syncedTimestamp) {
        for (TrashedNoteKey key : trashedNoteKeys) {
            updateNoteTimestamps(key.id, key.trashedTimestamp, syncedTimestamp);
        }
    }

    /**
     * Passes trashedTimestamp as the second argument of updateSyncedAt for each id. It then
     * re-ranks the notes from getReminderList with the notes sort setting. The re-rank runs after
     * the updates, so the list it reads already reflects them. It still runs when ids is empty.
     */
    public void removeNotes(List<Long> ids, long trashedTimestamp) {
        for (long id : ids) {
            updateSyncedAt(id, trashedTimestamp);
        }
        List<TabOrderEntry> tabOrderEntries = AppUtils.sortNotes(getReminderList(), WeNoteOptions.INSTANCE.getNotesSortInfo());
        updateOrders(tabOrderEntries);
    }

    /**
     * Same shape as removeNotes: one updateNoteOrder per id with restoredTimestamp, then a re-rank
     * of getReminderList by the notes sort setting.
     */
    public void restoreNotes(List<Long> ids, long restoredTimestamp) {
        for (long id : ids) {
            updateNoteOrder(id, restoredTimestamp);
        }
        List<TabOrderEntry> tabOrderEntries = AppUtils.sortNotes(getReminderList(), WeNoteOptions.INSTANCE.getNotesSortInfo());
        updateOrders(tabOrderEntries);
    }

    /**
     * Runs restoreNotes first, including its re-rank. Only then does it call updatePinnedNotes
     * with true, which calls updateArchived per id with the same modifiedTimestamp.
     */
    public void restoreAndPin(List<Long> notesToRestore, long modifiedTimestamp) {
        restoreNotes(notesToRestore, modifiedTimestamp);
        updatePinnedNotes(notesToRestore, true, modifiedTimestamp);
    }

    /**
     * Every note returned by getLockedNotes goes through moveNotesToTrash. Each row is deleted and
     * leaves a Trash entry holding its uuid.
     */
    public void emptyTrash() {
        List<Note> allNotes = getLockedNotes();
        moveNotesToTrash(allNotes);
    }

    /**
     * Re-ranks three lists, each by its own setting: getReminderList by the notes sort setting,
     * getAllActive by the archive sort setting and getDeletedNotes by the trash sort setting. Each
     * list's positions are written before the next list is read.
     */
    public void resetAllNotes() {
        List<TabOrderEntry> tabOrderEntries = AppUtils.sortNotes(getReminderList(), WeNoteOptions.INSTANCE.getNotesSortInfo());
        updateOrders(tabOrderEntries);

        tabOrderEntries = AppUtils.sortNotes(getAllActive(), WeNoteOptions.INSTANCE.getArchiveSortInfo());
        updateOrders(tabOrderEntries);

        tabOrderEntries = AppUtils.sortNotes(getDeletedNotes(), WeNoteOptions.INSTANCE.getTrashSortInfo());
        updateOrders(tabOrderEntries);
    }

    /**
     * Deletes each note and records a trash entry for its uuid.
     */
    public void moveNotesToTrash(List<Note> notes) {
        // The uuid is read from the in-memory Note, so it is still at hand after deleteNote has
        // run. Each note yields one deleteNote and one insertTrash call. A note listed twice is
        // deleted twice and gets two insertTrash calls.
        for (Note note : notes) {
            deleteNote(note.getPlainNote().getId());
            insertTrash(new Trash(note.getPlainNote().getUuid()));
        }
    }

    /**
     * For each id the row is updated before the notification call: showStickyNoteById when sticky
     * is true, cancelNotification otherwise. Every id gets the same stickyIcon and
     * syncedTimestamp.
     */
    public void updateStickyNotes(List<Long> ids, boolean sticky, StickyIcon stickyIcon, long syncedTimestamp) {
        for (long id : ids) {
            updateSticky(id, sticky, stickyIcon, syncedTimestamp);
            if (sticky) {
                StickyNotifications.showStickyNoteById(id);
            } else {
                StickyNotifications.cancelNotification(id);
            }
        }
    }

    /**
     * Extracts the same fields as updateReminderStates but writes through updateNoteStatus. That
     * method's day-of-week parameter is an int, so the bitwise value stays an int here.
     */
    public void updateReminderFields(List<NoteItem> items, long syncedTimestamp) {
        for (NoteItem noteItem : items) {
            PlainNote plainNote = noteItem.note.getPlainNote();
            long noteId = plainNote.getId();
            boolean isPinned = plainNote.isPinned();
            int reminderType = plainNote.getReminderType().code;
            int reminderRepeat = plainNote.getReminderRepeat().code;
            long reminderTimestamp = plainNote.getReminderTimestamp();
            long reminderEndTimestamp = plainNote.getReminderEndTimestamp();
            long reminderActiveTimestamp = plainNote.getReminderActiveTimestamp();
            long reminderLastTimestamp = plainNote.getReminderLastTimestamp();
            int reminderRepeatFrequency = plainNote.getReminderRepeatFrequency();
            int reminderDayOfWeekBitwise = plainNote.getReminderDayOfWeekBitwise().bitwise;
            boolean isSticky = plainNote.isSticky();
            StickyIcon stickyIcon = plainNote.getStickyIcon();

            updateNoteStatus(noteId, isPinned, reminderType, reminderRepeat, reminderTimestamp,
                    reminderEndTimestamp, reminderActiveTimestamp, reminderLastTimestamp, reminderRepeatFrequency,
                    reminderDayOfWeekBitwise, isSticky, stickyIcon, syncedTimestamp);
        }
    }

    /**
     * Writes each entry's position through updateOrder, keyed by tabId. Duplicate tabIds
     * leave the last position.
     */
    public void updateOrders(List<TabOrderEntry> tabOrderEntries) {
        for (TabOrderEntry tabOrderEntry : tabOrderEntries) {
            updateOrder(tabOrderEntry.tabId, tabOrderEntry.position);
        }
    }

    /**
     * After writing the orders, copies each note's reminder fields to its row through
     * updateReminderFull. Unlike the other batch methods, the synced timestamp comes from each
     * note rather than from a shared argument.
     */
    public void saveNotesWithReminders(List<Note> notes, List<TabOrderEntry> tabOrderEntries) {
        updateOrders(tabOrderEntries);
        for (Note note : notes) {
            PlainNote plainNote = note.getPlainNote();
            updateReminderFull(plainNote.getId(), plainNote.getReminderType().code, plainNote.getReminderRepeat().code,
                    plainNote.getReminderTimestamp(), plainNote.getReminderEndTimestamp(), plainNote.getReminderActiveTimestamp(),
                    plainNote.getReminderLastTimestamp(), plainNote.getReminderRepeatFrequency(), plainNote.getReminderDayOfWeekBitwise().bitwise,
                    plainNote.getSyncedTimestamp());
        }
    }

    /**
     * Checks that a note's reminder fields agree with its reminder type before insertNote stores
     * it. With type None, repeat must be None and the reminder, end, active and last timestamps
     * must all be 0. With any other type, repeat must not be None and the reminder timestamp must
     * be non-zero. The end, active and last timestamps, the frequency and the day-of-week set are
     * not checked in that branch. For example, type None with reminder timestamp 1000 fails the
     * second check, and a set type with repeat None fails the first check of the else branch.
     */
    private void validateReminder(Note note) {
        PlainNote plainNote = note.getPlainNote();
        if (plainNote.getReminderType() == Reminder.Type.None) {
            if (plainNote.getReminderRepeat() != Repeat.None) {
                AppUtils.requireTrue(false);
            }
            if (plainNote.getReminderTimestamp() != 0L) {
                AppUtils.requireTrue(false);
            }
            if (plainNote.getReminderEndTimestamp() != 0L) {
                AppUtils.requireTrue(false);
            }
            if (plainNote.getReminderActiveTimestamp() != 0L) {
                AppUtils.requireTrue(false);
            }
            if (plainNote.getReminderLastTimestamp() != 0L) {
                AppUtils.requireTrue(false);
            }
        } else {
            if (plainNote.getReminderRepeat() == Repeat.None) {
                AppUtils.requireTrue(false);
            }
            if (plainNote.getReminderTimestamp() == 0L) {
                AppUtils.requireTrue(false);
            }
        }
    }

    /**
     * Writes the orders first, then makes one updateNoteTimestamp call per id with the shared
     * syncedTimestamp.
     */
    public void updateNotesWithReminders(List<Long> ids, List<TabOrderEntry> tabOrderEntries, long syncedTimestamp) {
        updateOrders(tabOrderEntries);
        for (long id : ids) {
            updateNoteTimestamp(id, syncedTimestamp);
        }
    }

    /**
     * The pinned argument is written through updateLocked for every id. The body rewrites follow,
     * as in updatePinnedAndReminders.
     */
    public void updatePinnedWithReminders(List<Long> ids, boolean pinned, List<NoteStatus> toChange, long syncedTimestamp) {
        for (long id : ids) {
            updateLocked(id, pinned, syncedTimestamp);
        }
        for (NoteStatus statusSet : toChange) {
            updateNoteBody(statusSet.id, statusSet.body, statusSet.searchedString);
        }
    }

    /**
     * Every id receives the same searchedString, not a per-note value.
     */
    public void updateNoteStrings(List<Long> ids, String searchedString, long syncedTimestamp) {
        for (long id : ids) {
            updateSearchedString(id, searchedString, syncedTimestamp);
        }
    }

    /**
     * Uses one trashedTimestamp and one syncedTimestamp for all ids. See restoreFromTrash for the
     * variant with a timestamp per key.
     */
    public void updateNotesWithTimestamp(List<Long> ids, long trashedTimestamp, long syncedTimestamp) {
        for (long id : ids) {
            updateNoteTimestamps(id, trashedTimestamp, syncedTimestamp);
        }
    }

    /**
     * The pinned value comes from each NoteData's own PlainNote. A mixed list therefore pins some
     * rows and unpins others in one pass.
     */
    public void updatePinStates(List<NoteData> items, long syncedTimestamp) {
        for (NoteData noteData : items) {
            PlainNote plainNote = noteData.note.getPlainNote();
            updatePinned(plainNote.getId(), plainNote.isPinned(), syncedTimestamp);
        }
    }

    /**
     * Writes the orders first, then inserts and returns the id from insertNote.
     */
    public long insertNoteWithReminders(Note note, List<TabOrderEntry> tabOrderEntries) {
        updateOrders(tabOrderEntries);
        return insertNote(note);
    }

    public long insertNote(Note note) {
        // Validation runs on the caller's note before the copy and before any database write.
        validateReminder(note);
        // From here on, setId and the attachment and recording setters act on the object that
        // copy() returned, not on the caller's reference.
        note = note.copy();
        // One timestamp feeds both computeNextReminder and scheduleNoteAt, so both use the same
        // current instant.
        long currentTimestamp = System.currentTimeMillis();
        long nextReminder = ReminderUtils.computeNextReminder(note, currentTimestamp);

        PlainNote plainNote = note.getPlainNote();
        List<Attachment> attachments = note.getAttachments();
        List<Recording> recordings = note.getRecordings();

        // insertPlainNote returns the row id. It is stored on the copied plain note before the
        // children and the scheduling code below use the note.
        long noteId = insertPlainNote(plainNote);
        note.getPlainNote().setId(noteId);
        // Point attachments and recordings at the new note id
        for (Attachment attachment : attachments) {
            attachment.setPlainNoteId(noteId);
        }
        for (Recording recording : recordings) {
            recording.setPlainNoteId(noteId);
        }
        // Store the generated ids on the copied items
        List<Long> attachmentIds = insertAttachments(attachments);
        // Generated ids are matched to attachments by position, so this relies on
        // insertAttachments returning ids in list order. The loop bound is the number of returned
        // ids.
        int attachmentIdCount = attachmentIds.size();
        for (int i = 0; i < attachmentIdCount; ++i) {
            attachments.get(i).setId(attachmentIds.get(i));
        }
        // Recording ids are assigned by the same position match as attachment ids.
        List<Long> recordingIds = insertRecordings(recordings);
        int recordingIdCount = recordingIds.size();
        for (int i = 0; i < recordingIdCount; ++i) {
            recordings.get(i).setId(recordingIds.get(i));
        }

        // Scheduling and the sticky update run after every insert. The reminder time used here was
        // computed before the inserts.
        ReminderUtils.scheduleNoteAt(note, nextReminder, currentTimestamp);
        StickyNotifications.updateStickyNote(note);
        return noteId;
    }

    /**
     * Each note goes through insertNote on its own, with its own validation, copy, timestamp and
     * scheduling. The returned ids are discarded.
     */
    public void insertNotes(List<Note> notes) {
        for (Note note : notes) {
            insertNote(note);
        }
    }

    abstract public long insertPlainNote(PlainNote plainNote);

    abstract public List<Long> insertAttachments(List<Attachment> attachments);

    abstract public List<Long> insertRecordings(List<Recording> recordings);

    abstract public void insertTrash(Trash trash);

    abstract public void updateArchived(long noteId, boolean pinned, long modifiedTimestamp);

    /**
     * Passes pinned to updateArchived for each id with the same modifiedTimestamp. restoreAndPin
     * calls this with true.
     */
    public void updatePinnedNotes(List<Long> ids, boolean pinned, long modifiedTimestamp) {
        for (long id : ids) {
            updateArchived(id, pinned, modifiedTimestamp);
        }
    }

    abstract public void updateUuidField(String originalUuid, String uuid, final long noteModifiedAt);

    abstract public void deleteTrashEntries(List<Trash> trashList);

    abstract public void updateNoteTimestamp(long noteId, long syncedTimestamp);

    abstract public void insertTrashes(List<Trash> trashes);

    abstract public void deleteTrashesBefore(long syncedTimestamp);

    abstract public void deleteNoteByUuid(String uuid);

    /**
     * Same as getAllNotes.
     */
    public List<Note> getAll() {
        return getAllNotes();
    }

    /**
     * Same as insertNote.
     */
    public long insert(Note note) {
        return insertNote(note);
    }
}
