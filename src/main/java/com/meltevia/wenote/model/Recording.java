/*
 * Holds one recording's row columns and carries them between components as a Parcel, field by
 * field in a fixed order. copy gives an independent instance, or a list of them, so a caller can
 * change its own copies without touching the list they came from. equals and hashCode compare the
 * row columns and leave stableId out; equalsForBackup compares the same columns except path.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the recording table: an audio file owned by the note plainNoteId. stableId is not
 * stored; lists use it to tell items apart before they have a row id.
 */
public class Recording implements Parcelable {
    /**
     * Android reads this static CREATOR by name; createFromParcel hands the Parcel to the
     * protected constructor, which must read the fields in the order writeToParcel wrote them.
     */
    public static final Creator<Recording> CREATOR = new Creator<Recording>() {
        @Override
        public Recording createFromParcel(Parcel in) {
            return new Recording(in);
        }

        @Override
        public Recording[] newArray(int size) {
            return new Recording[size];
        }
    };

    private long id;
    private String path;
    private String name;
    private long length;
    private long size;
    private long plainNoteId;
    /**
     * transient only keeps this out of Java serialization; writeToParcel and copy still carry it,
     * so a parcelled or copied recording keeps its list identity.
     */
    private transient long stableId;

    public Recording() {
    }

    /**
     * Reads in exactly writeToParcel's order: id, path, name, length, size, plainNoteId, stableId.
     * Adding or moving a field on one side only shifts every later read and mixes up the values.
     */
    protected Recording(Parcel in) {
        id = in.readLong();
        path = in.readString();
        name = in.readString();
        length = in.readLong();
        size = in.readLong();
        plainNoteId = in.readLong();
        stableId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(length);
        dest.writeLong(size);
        dest.writeLong(plainNoteId);
        dest.writeLong(stableId);
    }

    /**
     * Copies every field, stableId included; the strings are shared, which is harmless because
     * String is immutable.
     */
    public Recording copy() {
        Recording recording = new Recording();
        recording.id = id;
        recording.path = path;
        recording.name = name;
        recording.length = length;
        recording.size = size;
        recording.plainNoteId = plainNoteId;
        recording.stableId = stableId;
        return recording;
    }

    /**
     * Builds a new list of the same size with a copy of each element; a null list or a null
     * element throws NullPointerException.
     */
    public static List<Recording> copy(List<Recording> recordings) {
        List<Recording> result = new ArrayList<>(recordings.size());
        for (Recording recording : recordings) {
            result.add(recording.copy());
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getPlainNoteId() {
        return plainNoteId;
    }

    public void setPlainNoteId(long plainNoteId) {
        this.plainNoteId = plainNoteId;
    }

    public long getStableId() {
        return stableId;
    }

    public void setStableId(long stableId) {
        this.stableId = stableId;
    }

    /**
     * stableId is left out: two recordings of the same row are equal whatever list holds them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Recording that = (Recording) o;

        if (id != that.id) return false;
        if (length != that.length) return false;
        if (size != that.size) return false;
        if (plainNoteId != that.plainNoteId) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    /**
     * Same as equals except path: a backup keeps its recordings in another directory.
     */
    public boolean equalsForBackup(Recording that) {
        // A null argument gives false; because the parameter is already a Recording, there is no
        // class check, so a subclass instance can match.
        if (this == that) return true;
        if (that == null) return false;

        if (id != that.id) return false;
        if (length != that.length) return false;
        if (size != that.size) return false;
        if (plainNoteId != that.plainNoteId) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XOR of its high and low halves, e.g. id 0x100000005 gives
        // 1 ^ 5 = 4, then mixes fields by 31 over the same fields equals compares, so equal
        // recordings hash alike. path is hashed but ignored by equalsForBackup, so this hash
        // cannot key a set by that equality.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (plainNoteId ^ (plainNoteId >>> 32));
        return result;
    }
}
