/*
 * Checklist items are plain values that the editor changes in place. copy duplicates every field,
 * including the editor-only ones, so a snapshot can be compared with later edits. The parcel form
 * carries all five fields, while the two editor-only fields are marked transient and so stay out
 * of serialization that honors that keyword. equals uses all five fields, but hashCode uses only
 * the stored three.
 */
package com.meltevia.wenote.checklist;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One item of a checklist note. A checklist body is the JSON of a list of these (id, text,
 * checked). visible and version are editor state only: visible hides checked items while their
 * section is collapsed, and version changes whenever the row has to be bound again.
 */
public class Checklist implements Parcelable {
    private long id;
    private String text;
    private boolean checked;
    private transient boolean visible = true;
    private transient int version;

    private Checklist() {
    }

    public Checklist(long id, String text, boolean checked) {
        this.id = id;
        this.text = text;
        this.checked = checked;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Since equals compares version, a bump makes the item unequal to any copy taken before it.
     */
    public void increaseVersion() {
        version++;
    }

    public Checklist copy() {
        Checklist checklist = new Checklist(id, text, checked);
        // Editor state is copied as well, so a copy equals its source.
        checklist.visible = visible;
        checklist.version = version;
        return checklist;
    }

    /**
     * The new list holds a new copy of each element; changing the copies leaves the source list's
     * items untouched.
     */
    public static List<Checklist> copy(List<Checklist> checklists) {
        List<Checklist> result = new ArrayList<>(checklists.size());
        for (Checklist checklist : checklists) {
            result.add(checklist.copy());
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Checklist that = (Checklist) o;
        // An item whose version or visibility changed no longer equals its earlier copy, even if
        // id, text and checked are the same.
        return id == that.id && checked == that.checked && visible == that.visible
                && version == that.version && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // visible and version are left out of the hash. Equal items still share a hash, and
        // toggling those fields does not move an item within a hash set.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        return result;
    }

    /**
     * The item as a line of shared text: a box, ticked when checked, then the text.
     */
    @Override
    public String toString() {
        return (checked ? "\u2611 " : "\u2610 ") + (text == null ? "" : text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the order createFromParcel reads: id, text, checked,
        // visible, version.
        dest.writeLong(id);
        dest.writeString(text);
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeInt(version);
    }

    public static final Creator<Checklist> CREATOR = new Creator<Checklist>() {
        @Override
        public Checklist createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so id, text and checked are read in their
            // written order.
            Checklist checklist = new Checklist(in.readLong(), in.readString(), in.readByte() != 0);
            checklist.visible = in.readByte() != 0;
            checklist.version = in.readInt();
            return checklist;
        }

        @Override
        public Checklist[] newArray(int size) {
            return new Checklist[size];
        }
    };
}
