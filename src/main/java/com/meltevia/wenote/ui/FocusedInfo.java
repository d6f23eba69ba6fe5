package com.meltevia.wenote.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the focus of the note editor is: the title, or a row of the unchecked or checked section
 * of a checklist (position within the section, -1 for the title), and the selection there.
 */
public class FocusedInfo implements Parcelable {
    public enum Type {
        Title,
        UncheckedSection,
        CheckedSection
    }

    public final Type type;
    public final int position;
    public final Focused focused;

    private FocusedInfo(Type type, int position, Focused focused) {
        this.type = type;
        this.position = position;
        this.focused = focused;
    }

    public static FocusedInfo newInstance(Type type, int position, Focused focused) {
        return new FocusedInfo(type, position, focused);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeInt(position);
        dest.writeParcelable(focused, flags);
    }

    public static final Creator<FocusedInfo> CREATOR = new Creator<FocusedInfo>() {
        @Override
        public FocusedInfo createFromParcel(Parcel in) {
            Type type = Type.valueOf(in.readString());
            int position = in.readInt();
            Focused focused = in.readParcelable(Focused.class.getClassLoader());
            return new FocusedInfo(type, position, focused);
        }

        @Override
        public FocusedInfo[] newArray(int size) {
            return new FocusedInfo[size];
        }
    };
}
