/*
 * Holds one backup row and moves it through a Parcel. type, timestamp and uuid are final and fixed
 * at construction, while id, count and size may change through setters. The four-argument
 * constructor makes a random uuid and the five-argument one keeps a given uuid; copy uses the
 * latter, so a copy keeps the same uuid and id.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One row of the backup table of the local-backup database: when a backup was taken, how many
 * notes it holds and how many bytes it takes.
 */
public class Backup implements Parcelable {
    public static final Creator<Backup> CREATOR = new BackupCreator();

    /**
     * Taken by neither constructor, so it stays 0 until setId or a parcel supplies it.
     */
    private long id;
    private final Type type;
    private int count;
    private long size;
    private final long timestamp;
    private final String uuid;

    /**
     * A new backup, with a fresh uuid.
     */
    public Backup(Type type, int count, long size, long timestamp) {
        // UUID.randomUUID gives a random 36-character uuid string, so two backups built here with
        // equal fields still differ under equals.
        this(type, count, size, timestamp, UUID.randomUUID().toString());
    }

    public Backup(Type type, int count, long size, long timestamp, String uuid) {
        this.type = type;
        this.count = count;
        this.size = size;
        this.timestamp = timestamp;
        this.uuid = uuid;
    }

    protected Backup(Parcel in) {
        id = in.readLong();
        type = in.readParcelable(Type.class.getClassLoader());
        count = in.readInt();
        size = in.readLong();
        timestamp = in.readLong();
        // Reads id, type, count, size, timestamp and uuid in the order writeToParcel writes them;
        // final fields may be assigned here because this is a constructor.
        uuid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(type, flags);
        dest.writeInt(count);
        dest.writeLong(size);
        dest.writeLong(timestamp);
        dest.writeString(uuid);
    }

    public Backup copy() {
        // The five-argument constructor keeps the uuid; id has no constructor parameter, so it is
        // copied afterward.
        Backup backup = new Backup(type, count, size, timestamp, uuid);
        backup.id = id;
        return backup;
    }

    /**
     * A null list or null element throws NullPointerException; an empty list gives a new empty
     * list.
     */
    public static List<Backup> copy(List<Backup> backups) {
        List<Backup> result = new ArrayList<>(backups.size());
        for (Backup backup : backups) {
            result.add(backup.copy());
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Backup backup = (Backup) o;

        if (id != backup.id) return false;
        if (count != backup.count) return false;
        if (size != backup.size) return false;
        if (timestamp != backup.timestamp) return false;
        if (type != backup.type) return false;
        // Two null uuids count as equal; otherwise String.equals decides.
        return uuid != null ? uuid.equals(backup.uuid) : backup.uuid == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + count;
        result = 31 * result + (int) (size ^ (size >>> 32));
        // Each long is folded to int by XOR of its high and low halves before mixing with 31.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    public enum Type implements Parcelable {
        /**
         * code is fixed per constant and independent of declaration order; the parcel form is the
         * constant name.
         */
        Manual(0),
        Auto(1);

        public final int code;

        Type(int code) {
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name());
        }

        public static final Parcelable.Creator<Type> CREATOR = new BackupTypeCreator();
    }
}
