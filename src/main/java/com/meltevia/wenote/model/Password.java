/*
 * Holds the app lock as an immutable value: all four fields are final and have no setters. It
 * moves through a Parcel, and its Type carries both a code and a string resource id. value stays
 * encrypted in memory, and getPlainValue decrypts it on each call through PasswordHelper.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;
import com.meltevia.wenote.password.PasswordHelper;

/**
 * The app lock: one row of the password table, always under id 1. value holds the encrypted pin,
 * pattern or text.
 */
public class Password implements Parcelable {
    public static final Creator<Password> CREATOR = new PasswordCreator();

    /**
     * The only row id the password table uses.
     */
    public static final long ID = 1;

    private final long id;
    private final Type type;
    private final String value;
    private final long syncedTimestamp;

    /**
     * A new password, stored under id 1 and stamped with the current time.
     */
    public Password(Type type, String value) {
        // Because the timestamp is taken here, two passwords built from the same type and value at
        // different moments are not equal.
        this(ID, type, value, System.currentTimeMillis());
    }

    public Password(long id, Type type, String value, long syncedTimestamp) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.syncedTimestamp = syncedTimestamp;
    }

    /**
     * Reads id, type, value and syncedTimestamp in the order writeToParcel writes them; a Type
     * written as null reads back as null.
     */
    protected Password(Parcel in) {
        id = in.readLong();
        type = in.readParcelable(Type.class.getClassLoader());
        value = in.readString();
        syncedTimestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(type, flags);
        dest.writeString(value);
        dest.writeLong(syncedTimestamp);
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * The decrypted value, as the user entered it.
     */
    public String getPlainValue() {
        // Decrypts anew on every call; nothing is cached.
        return PasswordHelper.decrypt(value);
    }

    public long getSyncedTimestamp() {
        return syncedTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Password password = (Password) o;

        // Compares all four fields, using the encrypted value string rather than its decrypted
        // form.
        if (id != password.id) return false;
        if (syncedTimestamp != password.syncedTimestamp) return false;
        if (type != password.type) return false;
        return value != null ? value.equals(password.value) : password.value == null;
    }

    @Override
    public int hashCode() {
        // Folds each long field by XOR of its halves, e.g. id 1 gives 1.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (int) (syncedTimestamp ^ (syncedTimestamp >>> 32));
        return result;
    }

    public enum Type implements Parcelable {
        /**
         * code and stringResourceId are fixed per constant; parcels carry the constant name, so
         * renaming a constant breaks parcels written before.
         */
        Pin(0, R.string.password_type_pin),
        Pattern(1, R.string.password_type_pattern),
        Text(2, R.string.password_type_text);

        public final int code;
        public final int stringResourceId;

        Type(int code, int stringResourceId) {
            this.code = code;
            this.stringResourceId = stringResourceId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name());
        }

        public static final Parcelable.Creator<Type> CREATOR = new PasswordTypeCreator();
    }
}
