/*
 * Bundles a PlainNote with its lists of attachments and recordings and handles them as one unit in
 * Parcels, equality checks and copies. There are two equality rules: equals compares the three
 * parts by their own equals, while equalsForBackup uses PlainNote's backup comparison and the
 * BackupUtils list comparisons. copy and copyWithoutUuid build a new PlainNote field by field and
 * copy each attachment and recording through its own copy method. They differ only in whether the
 * source uuid is passed to the PlainNote constructor. Getters hand out the live lists and setters
 * store the given objects, so callers share these parts rather than copies.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.backup.BackupUtils;

import java.util.ArrayList;
import java.util.List;

public class Note implements Parcelable {

    /**
     * All three parts start non-null, so a note built with the no-argument constructor already has
     * empty lists and a fresh PlainNote.
     */
    private List<Attachment> attachments = new ArrayList<>();
    private List<Recording> recordings = new ArrayList<>();
    private PlainNote plainNote = new PlainNote();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Note other = (Note) obj;

        // All three parts must match, the plain note first and then the attachments and recordings
        // lists in their own order.
        return plainNote.equals(other.plainNote)
                && attachments.equals(other.attachments)
                && recordings.equals(other.recordings);
    }

    /**
     * Equality comparison using the backup-specific comparison of the note and its children.
     */
    public boolean equalsForBackup(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Note other = (Note) obj;

        // The exact backup rules live in PlainNote.equalsForBackup and the BackupUtils list
        // comparisons, not in this class.
        return plainNote.equalsForBackup(other.plainNote)
                && BackupUtils.areAttachmentListsEqual(attachments, other.attachments)
                && BackupUtils.areRecordingListsEqual(recordings, other.recordings);
    }

    @Override
    public int hashCode() {
        // Mixes the same three parts that equals compares, using multiplier 31, so equal notes
        // hash alike.
        int result = plainNote.hashCode();
        result = 31 * result + attachments.hashCode();
        result = 31 * result + recordings.hashCode();
        return result;
    }

    public List<Attachment> getAttachments() {
        // Returns the note's own list, so adding or removing items through it changes this note.
        return attachments;
    }

    public PlainNote getPlainNote() {
        return plainNote;
    }

    public List<Recording> getRecordings() {
        return recordings;
    }

    public void setAttachments(List<Attachment> attachments) {
        // Stores the given list itself, so later changes the caller makes to that list show up in
        // this note.
        this.attachments = attachments;
    }

    public void setPlainNote(PlainNote plainNote) {
        this.plainNote = plainNote;
    }

    public void setRecordings(List<Recording> recordings) {
        this.recordings = recordings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (plain note, then attachments, then recordings) must match the read order
        // in the Parcel constructor.
        dest.writeParcelable(plainNote, flags);
        dest.writeTypedList(attachments);
        dest.writeTypedList(recordings);
    }

    public Note() {
    }

    protected Note(Parcel in) {
        // Reads in the same order as writeToParcel writes, passing PlainNote's class loader so
        // readParcelable can find that class.
        plainNote = (PlainNote) in.readParcelable(PlainNote.class.getClassLoader());
        attachments = in.createTypedArrayList(Attachment.CREATOR);
        recordings = in.createTypedArrayList(Recording.CREATOR);
    }

    public static final Creator<Note> CREATOR = new NoteCreator();

    public static List<Note> copy(List<Note> notes) {
        // Copies each note with copy(), so every copy keeps its source uuid. An empty input gives
        // an empty list.
        List<Note> copies = new ArrayList<>();
        for (Note note : notes) {
            copies.add(note.copy());
        }

        return copies;
    }

    public static boolean isModified(Note original, Note changed) {
        // Only type, title and body are compared. A change to colour, pin, archive or reminder
        // fields, or to attachments or recordings, does not by itself count as a modification.
        return original.plainNote.getType() != changed.plainNote.getType()
                || !AppUtils.equalsNullSafe(original.plainNote.getTitle(), changed.plainNote.getTitle())
                || !AppUtils.equalsNullSafe(original.plainNote.getBody(), changed.plainNote.getBody());
    }

    /**
     * Works like copy(), except the PlainNote comes from its no-argument constructor, so the
     * source uuid is not passed on. The id, key and every other listed field are still copied.
     */
    public Note copyWithoutUuid() {
        Note note = new Note();

        for (Attachment attachment : attachments) {
            note.attachments.add(attachment.copy());
        }

        for (Recording recording : recordings) {
            note.recordings.add(recording.copy());
        }

        // A PlainNote field not set in this list keeps whatever value the constructor gives it. A
        // new field must be added here and in copy() to be carried over.
        note.plainNote = new PlainNote();
        note.plainNote.setSearchedKeyword(plainNote.getSearchedKeyword());
        note.plainNote.setId(plainNote.getId());
        note.plainNote.setType(plainNote.getType());
        note.plainNote.setColorIndex(plainNote.getColorIndex());
        note.plainNote.setCustomColor(plainNote.getCustomColor());
        note.plainNote.setLocked(plainNote.isLocked());
        note.plainNote.setPinned(plainNote.isPinned());
        note.plainNote.setChecked(plainNote.isChecked());
        note.plainNote.setArchived(plainNote.isArchived());
        note.plainNote.setTrashed(plainNote.isTrashed());
        note.plainNote.setSticky(plainNote.isSticky());
        note.plainNote.setStickyIcon(plainNote.getStickyIcon());
        note.plainNote.setOrder(plainNote.getOrder());
        note.plainNote.setKey(plainNote.getKey());
        note.plainNote.setSearchedString(plainNote.getSearchedString());
        note.plainNote.setReminderType(plainNote.getReminderType());
        note.plainNote.setReminderTimestamp(plainNote.getReminderTimestamp());
        note.plainNote.setReminderRepeat(plainNote.getReminderRepeat());
        note.plainNote.setReminderEndTimestamp(plainNote.getReminderEndTimestamp());
        note.plainNote.setReminderLastTimestamp(plainNote.getReminderLastTimestamp());
        note.plainNote.setReminderActiveTimestamp(plainNote.getReminderActiveTimestamp());
        note.plainNote.setReminderRepeatFrequency(plainNote.getReminderRepeatFrequency());
        note.plainNote.setReminderDayOfWeekBitwise(plainNote.getReminderDayOfWeekBitwise());
        note.plainNote.setCreatedTimestamp(plainNote.getCreatedTimestamp());
        note.plainNote.setModifiedTimestamp(plainNote.getModifiedTimestamp());
        note.plainNote.setTrashedTimestamp(plainNote.getTrashedTimestamp());
        note.plainNote.setSyncedTimestamp(plainNote.getSyncedTimestamp());
        note.plainNote.setLabel(plainNote.getLabel());
        note.plainNote.setTitle(plainNote.getTitle());
        note.plainNote.setBody(plainNote.getBody());
        note.plainNote.setTheme(plainNote.getTheme());

        return note;
    }

    /**
     * A field-by-field copy that keeps the source uuid. Attachments and recordings are copied
     * through their own copy methods, not shared with the original.
     */
    public Note copy() {
        Note note = new Note();

        for (Attachment attachment : attachments) {
            note.attachments.add(attachment.copy());
        }

        for (Recording recording : recordings) {
            note.recordings.add(recording.copy());
        }

        // Passing the source uuid to the constructor is the only step that differs from
        // copyWithoutUuid.
        note.plainNote = new PlainNote(plainNote.getUuid());
        note.plainNote.setSearchedKeyword(plainNote.getSearchedKeyword());
        note.plainNote.setId(plainNote.getId());
        note.plainNote.setType(plainNote.getType());
        note.plainNote.setColorIndex(plainNote.getColorIndex());
        note.plainNote.setCustomColor(plainNote.getCustomColor());
        note.plainNote.setLocked(plainNote.isLocked());
        note.plainNote.setPinned(plainNote.isPinned());
        note.plainNote.setChecked(plainNote.isChecked());
        note.plainNote.setArchived(plainNote.isArchived());
        note.plainNote.setTrashed(plainNote.isTrashed());
        note.plainNote.setSticky(plainNote.isSticky());
        note.plainNote.setStickyIcon(plainNote.getStickyIcon());
        note.plainNote.setOrder(plainNote.getOrder());
        note.plainNote.setKey(plainNote.getKey());
        note.plainNote.setSearchedString(plainNote.getSearchedString());
        note.plainNote.setReminderType(plainNote.getReminderType());
        note.plainNote.setReminderTimestamp(plainNote.getReminderTimestamp());
        note.plainNote.setReminderRepeat(plainNote.getReminderRepeat());
        note.plainNote.setReminderEndTimestamp(plainNote.getReminderEndTimestamp());
        note.plainNote.setReminderLastTimestamp(plainNote.getReminderLastTimestamp());
        note.plainNote.setReminderActiveTimestamp(plainNote.getReminderActiveTimestamp());
        note.plainNote.setReminderRepeatFrequency(plainNote.getReminderRepeatFrequency());
        note.plainNote.setReminderDayOfWeekBitwise(plainNote.getReminderDayOfWeekBitwise());
        note.plainNote.setCreatedTimestamp(plainNote.getCreatedTimestamp());
        note.plainNote.setModifiedTimestamp(plainNote.getModifiedTimestamp());
        note.plainNote.setTrashedTimestamp(plainNote.getTrashedTimestamp());
        note.plainNote.setSyncedTimestamp(plainNote.getSyncedTimestamp());
        note.plainNote.setLabel(plainNote.getLabel());
        note.plainNote.setTitle(plainNote.getTitle());
        note.plainNote.setBody(plainNote.getBody());
        note.plainNote.setTheme(plainNote.getTheme());

        return note;
    }
}
