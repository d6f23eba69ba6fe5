/*
 * Holds one attachment row's fields and moves them between components as a Parcelable, with the
 * nested Type going through the parcel as its constant name. copy and the static list copy make
 * new instances that keep id and plainNoteId. Equality comes in two forms: equals with hashCode
 * over all nine fields, and equalsForBackup, which leaves path out.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the attachment table: an image file kept under the attachment directory and owned by
 * the note plainNoteId. Rows go with their note (ON DELETE CASCADE).
 */
public class Attachment implements Parcelable {
    public static final Creator<Attachment> CREATOR = new AttachmentCreator();

    /**
     * Row id; both non-parcel constructors leave it 0 until setId.
     */
    private long id;
    private String path;
    private String name;
    private int width;
    private int height;
    private long size;
    private Type type;
    private String mimeType;
    /**
     * Owning note's id; both non-parcel constructors leave it 0 until setPlainNoteId.
     */
    private long plainNoteId;

    public Attachment() {
    }

    /**
     * Sets every field except id and plainNoteId, which stay 0 here and are set through their
     * setters or by copy.
     */
    public Attachment(String path, String name, int width, int height, long size, Type type, String mimeType) {
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.size = size;
        this.type = type;
        this.mimeType = mimeType;
    }

    /**
     * Field order must mirror writeToParcel.
     */
    protected Attachment(Parcel in) {
        id = in.readLong();
        path = in.readString();
        name = in.readString();
        width = in.readInt();
        height = in.readInt();
        size = in.readLong();
        type = in.readParcelable(Type.class.getClassLoader());
        mimeType = in.readString();
        plainNoteId = in.readLong();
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
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
        // Type is written by its own writeToParcel, which stores the constant's name, so renaming
        // a Type constant breaks parcels written before.
        dest.writeParcelable(type, flags);
        dest.writeString(mimeType);
        dest.writeLong(plainNoteId);
    }

    public Attachment copy() {
        // id and plainNoteId are set after the constructor because the seven-argument constructor
        // takes neither. Strings and the enum are immutable, so sharing them keeps the copy
        // independent.
        Attachment attachment = new Attachment(path, name, width, height, size, type, mimeType);
        attachment.id = id;
        attachment.plainNoteId = plainNoteId;
        return attachment;
    }

    /**
     * Builds a new list of copies sized to the input; an empty list gives an empty list, and a
     * null list or null element throws NullPointerException.
     */
    public static List<Attachment> copy(List<Attachment> attachments) {
        List<Attachment> result = new ArrayList<>(attachments.size());
        for (Attachment attachment : attachments) {
            result.add(attachment.copy());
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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getPlainNoteId() {
        return plainNoteId;
    }

    public void setPlainNoteId(long plainNoteId) {
        this.plainNoteId = plainNoteId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attachment that = (Attachment) o;

        if (id != that.id) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (size != that.size) return false;
        if (plainNoteId != that.plainNoteId) return false;
        // Null-safe string comparison: two null paths are equal, a null and a non-null path are
        // not.
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Enum constants are singletons, so identity comparison is exact and handles null.
        if (type != that.type) return false;
        return mimeType != null ? mimeType.equals(that.mimeType) : that.mimeType == null;
    }

    /**
     * Same as equals except path: a backup keeps its attachments in another directory.
     */
    public boolean equalsForBackup(Attachment that) {
        // Takes an Attachment rather than Object, so it does not override equals; hash-based
        // collections keep using equals and hashCode, which include path.
        if (this == that) return true;
        if (that == null) return false;

        if (id != that.id) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (size != that.size) return false;
        if (plainNoteId != that.plainNoteId) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != that.type) return false;
        return mimeType != null ? mimeType.equals(that.mimeType) : that.mimeType == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, e.g. id 5 gives 5 and id 2^32
        // gives 1.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (int) (plainNoteId ^ (plainNoteId >>> 32));
        return result;
    }

    public enum Type implements Parcelable {
        /**
         * code is fixed per constant and independent of the ordinal, so reordering constants
         * leaves each code unchanged.
         */
        Image(0),
        Photo(1),
        Drawing(2);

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

        public static final Parcelable.Creator<Type> CREATOR = new AttachmentTypeCreator();
    }
}
