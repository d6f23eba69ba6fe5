/*
 * Parcelable value pairing a uuid with a synced timestamp; two instances are equal only when both
 * fields match. The one-argument constructor stamps the current wall-clock time. writeToParcel and
 * the Parcel constructor must keep the same order, string then long, or the fields come back
 * shifted.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TabInfoTrash implements Parcelable {
    /**
     * Android finds this static field by name when it unparcels the class.
     */
    public static final Creator<TabInfoTrash> CREATOR = new TabInfoTrashCreator();
    private final String uuid;

    private final long syncedTimestamp;

    public TabInfoTrash(String uuid) {
        this(uuid, System.currentTimeMillis());
    }

    public TabInfoTrash(String uuid, long syncedTimestamp) {
        this.uuid = uuid;
        this.syncedTimestamp = syncedTimestamp;
    }

    protected TabInfoTrash(Parcel in) {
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
        // Requires the exact class, so a subclass instance is never equal to this one.
        if (o == null || TabInfoTrash.class != o.getClass()) return false;

        TabInfoTrash tabInfoTrash = (TabInfoTrash) o;

        if (syncedTimestamp != tabInfoTrash.syncedTimestamp) return false;
        // uuid is dereferenced here and in hashCode, so a null uuid throws in both.
        return uuid.equals(tabInfoTrash.uuid);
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
        // Folds the 64-bit timestamp into an int by XORing its two halves; for (1L << 32) | 1 this
        // gives 0, leaving 31 times the uuid hash.
        result = 31 * result + (int) (syncedTimestamp ^ (syncedTimestamp >>> 32));
        return result;
    }
}
