/*
 * Exposes note data to the UI as LiveData and forwards note edits to NoteRepository2. One
 * repository stream, taken from observeArchivedNotes when the ViewModel is built, backs
 * getAllNotes, the reminder list and each per-label list; the last two are derived from it with
 * Transformations.map instead of separate queries. Two more streams are fetched on first request
 * and then reused, while getNoteCount, getNote and countNotesByLabel ask the repository again on
 * each call. The current note lives only in this object, between setCurrentNote and
 * getCurrentNote.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.note.NoteData;
import com.meltevia.wenote.note.NoteItem;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.NoteStatus;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.trash.TrashedNoteKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Note lists come from NoteRepository2. Every write below except updateNoteOrders queues an Async
 * repository call and then marks sync as required.
 */
public class NoteViewModel extends ViewModel {
    /**
     * Source for the derived lists below; assigned once in the constructor and never replaced.
     */
    private final LiveData<List<Note>> notes;
    private final LiveData<List<Note>> reminderNotes;
    /**
     * Kept in memory only; none of these methods write it to the repository.
     */
    private Note currentNote;
    /**
     * Null until getCachedNotes first runs, then reused so every observer shares one stream.
     */
    private LiveData<List<Note>> cachedNotes;
    /**
     * Null until getCachedArchive first runs; afterwards the same LiveData is returned.
     */
    private LiveData<List<Note>> cachedArchive;

    public NoteViewModel() {
        notes = NoteRepository2.INSTANCE.observeArchivedNotes();
        // Recomputed on every emission of notes, keeping notes whose reminder timestamp is
        // nonzero, so 0 means no reminder; timestamps [0, 5000, 0] keep only the second note.
        reminderNotes = Transformations.map(notes, allNotes -> {
            List<Note> result = new ArrayList<>();
            for (Note note : allNotes) {
                if (note.getPlainNote().getReminderTimestamp() != 0) {
                    result.add(note);
                }
            }
            return result;
        });
    }

    /**
     * Builds a new mapped LiveData over notes on each call, so callers should hold on to the
     * result. A note with a null label never matches, while a null label argument throws as soon
     * as a note is mapped.
     */
    public LiveData<List<Note>> getNotesByLabel(String label) {
        return Transformations.map(notes, allNotes -> {
            List<Note> result = new ArrayList<>();
            for (Note note : allNotes) {
                if (label.equals(note.getPlainNote().getLabel())) {
                    result.add(note);
                }
            }
            return result;
        });
    }

    /**
     * First call fetches observeUnfiledNotes and stores it; later calls skip the repository and
     * return the stored instance.
     */
    public LiveData<List<Note>> getCachedNotes() {
        if (cachedNotes != null) {
            return cachedNotes;
        }
        cachedNotes = NoteRepository2.INSTANCE.observeUnfiledNotes();
        return cachedNotes;
    }

    /**
     * The lists and timestamp go to the repository as given, with no copy made here.
     */
    public void updateNotesWithLabels(List<NoteItem> items, List<TabOrderEntry> tabOrders, long timestamp) {
        NoteRepository2.INSTANCE.replaceNoteAttachmentsAsync(items, tabOrders, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    /**
     * A fresh repository LiveData on each call, unlike the cached getters.
     */
    public LiveData<Integer> getNoteCount() {
        return NoteRepository2.INSTANCE.observeNoteCount();
    }

    public LiveData<List<Note>> getAllNotes() {
        return notes;
    }

    public LiveData<List<Note>> getReminderNotes() {
        return reminderNotes;
    }

    /**
     * Same lazy pattern as getCachedNotes, but over observeLockedNotes.
     */
    public LiveData<List<Note>> getCachedArchive() {
        if (cachedArchive != null) {
            return cachedArchive;
        }
        cachedArchive = NoteRepository2.INSTANCE.observeLockedNotes();
        return cachedArchive;
    }

    /**
     * The timestamp is supplied by the caller; this class never reads the clock for writes.
     */
    public void setNotesFlags(List<Long> ids, boolean flagTrashed, List<NoteStatus> statuses, long timestamp) {
        NoteRepository2.INSTANCE.setNotesFlagsAsync(ids, flagTrashed, statuses, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void restoreNotes(List<Long> ids, long timestamp) {
        NoteRepository2.INSTANCE.removeNotesFromTabAsync(ids, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void trashNotes(List<Long> ids, long timestamp) {
        NoteRepository2.INSTANCE.addNotesToTabAsync(ids, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void purgeNotes(List<TrashedNoteKey> keys, long timestamp) {
        NoteRepository2.INSTANCE.deleteTrashItemsAsync(keys, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void updateNoteOrders(List<TabOrderEntry> tabOrders) {
        NoteRepository2.INSTANCE.updateNoteOrdersAsync(tabOrders);
    }

    public void insertNotesWithLabels(List<NoteItem> items, List<TabOrderEntry> tabOrders, long timestamp) {
        NoteRepository2.INSTANCE.addNoteLabelsAsync(items, tabOrders, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public Note getCurrentNote() {
        return currentNote;
    }

    public void saveNotesWithLabels(List<NoteData> items, List<TabOrderEntry> tabOrders, long timestamp) {
        NoteRepository2.INSTANCE.replaceNoteTabsAsync(items, tabOrders, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void archiveNotes(List<Long> ids, long timestamp) {
        NoteRepository2.INSTANCE.setNotesTabAsync(ids, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    /**
     * Wraps the note in a one-element list and goes through deleteNotes, which also sets the sync
     * flag.
     */
    public void deleteNote(Note note) {
        List<Note> notes = new ArrayList<>();
        notes.add(note);
        deleteNotes(notes);
    }

    /**
     * Each call returns a separate repository observable for that id.
     */
    public LiveData<Note> getNote(long id) {
        return NoteRepository2.INSTANCE.observeNoteById(id);
    }

    public void setCurrentNote(Note note) {
        currentNote = note;
    }

    /**
     * Same as saveNoteWithLabels with Collections.emptyList(), an immutable empty list of tab
     * orders.
     */
    public void saveNote(Note note) {
        saveNoteWithLabels(note, Collections.emptyList());
    }

    public void saveNoteWithLabels(Note note, List<TabOrderEntry> tabOrders) {
        NoteRepository2.INSTANCE.saveNoteWithTabsAsync(note, tabOrders);
        WeNoteOptions.setSyncRequired(true);
    }

    public void deleteNotes(List<Note> notes) {
        NoteRepository2.INSTANCE.deleteNotesAsync(notes);
        WeNoteOptions.setSyncRequired(true);
    }

    public LiveData<Integer> countNotesByLabel(String label) {
        return NoteRepository2.INSTANCE.observeLabelCount(label);
    }

    public void updateNotesAppearance(List<Long> ids, int backgroundColor, int fontColor, List<TabOrderEntry> tabOrders, long timestamp) {
        NoteRepository2.INSTANCE.updateNotesOrderAsync(ids, backgroundColor, fontColor, tabOrders, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void updateNotesLabels(List<Note> notes, List<TabOrderEntry> tabOrders) {
        NoteRepository2.INSTANCE.saveNotesAsync(notes, tabOrders);
        WeNoteOptions.setSyncRequired(true);
    }

    public void addLabelsToNotes(List<Long> ids, List<TabOrderEntry> tabOrders, long timestamp) {
        NoteRepository2.INSTANCE.setNotesTabsAsync(ids, tabOrders, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    /**
     * Differs from setNotesFlags only in which repository method receives the same four arguments.
     */
    public void updateNotesStatus(List<Long> ids, boolean archived, List<NoteStatus> stats, long timestamp) {
        NoteRepository2.INSTANCE.setNotesFlagsWithTabsAsync(ids, archived, stats, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void moveNotesToLabel(List<Long> ids, String label, long timestamp) {
        NoteRepository2.INSTANCE.setNotesLabelAsync(ids, label, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void setNotesFlag(List<Long> ids, boolean pinned, long timestamp) {
        NoteRepository2.INSTANCE.setNotesPinnedAsync(ids, pinned, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    /**
     * Single-id form of updateNotesTimes: builds a one-element id list and calls the same
     * repository method.
     */
    public void updateNoteTimes(long id, long timestamp, long reminderTimestamp) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        NoteRepository2.INSTANCE.setNotesTabIdAsync(ids, timestamp, reminderTimestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void updateNotesTimes(List<Long> ids, long timestamp, long reminderTimestamp) {
        NoteRepository2.INSTANCE.setNotesTabIdAsync(ids, timestamp, reminderTimestamp);
        WeNoteOptions.setSyncRequired(true);
    }

    public void removeNotes(List<Long> ids, long timestamp) {
        NoteRepository2.INSTANCE.updateNotesTabAsync(ids, timestamp);
        WeNoteOptions.setSyncRequired(true);
    }
}
