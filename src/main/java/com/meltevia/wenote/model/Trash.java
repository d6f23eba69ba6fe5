/*
 * Parcelable record of a uuid and a synced timestamp, equal to another only when both fields
 * match. The short constructor uses the current wall-clock time. The Parcel constructor reads the
 * fields in the order writeToParcel writes them, string then long, and the two must stay matched.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Trash implements Parcelable {
    /**
     * Android looks up this static field by name to unparcel Trash.
     */
    public static final Creator<Trash> CREATOR = new TrashCreator();
    private final String uuid;

    private final long syncedTimestamp;

    public Trash(String uuid) {
        this(uuid, System.currentTimeMillis());
    }

    public Trash(String uuid, long syncedTimestamp) {
        this.uuid = uuid;
        this.syncedTimestamp = syncedTimestamp;
    }

    protected Trash(Parcel in) {
        uuid = in.readString();
        syncedTimestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeLong(syncedTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so subclasses never compare equal.
        if (o == null || Trash.class != o.getClass()) return false;

        Trash trash = (Trash) o;

        if (syncedTimestamp != trash.syncedTimestamp) return false;
        // A null uuid makes this and hashCode throw.
        return uuid.equals(trash.uuid);
    }

    public long getSyncedTimestamp() {
        return syncedTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        int result = uuid.hashCode();
        // XORs the high and low 32 bits of the timestamp before narrowing, so both halves affect
        // the hash.
        result = 31 * result + (int) (syncedTimestamp ^ (syncedTimestamp >>> 32));
        return result;
    }
}
