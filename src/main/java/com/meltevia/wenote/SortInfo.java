package com.meltevia.wenote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sort order of a note list. None keeps the manual order. code is the value stored in the
 * database.
 */
public enum SortInfo implements Parcelable {
    None(0),
    ModifiedTime(1),
    CreatedTime(2),
    Alphabet(3),
    Color(4),
    Reminder(5),
    TrashedTime(6);

    public final int code;

    SortInfo(int code) {
        this.code = code;
    }

    public static final Parcelable.Creator<SortInfo> CREATOR = new Parcelable.Creator<SortInfo>() {
        @Override
        public SortInfo createFromParcel(Parcel source) {
            return SortInfo.valueOf(source.readString());
        }

        @Override
        public SortInfo[] newArray(int size) {
            return new SortInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
