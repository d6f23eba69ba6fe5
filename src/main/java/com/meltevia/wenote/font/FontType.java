/*
 * Lists the note font families, each with the int code stored in the database. Parcels carry the
 * constant's name rather than its code, so renaming a constant breaks reading parcels written
 * before.
 */
package com.meltevia.wenote.font;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Font family of notes. code is the value stored in the database.
 */
public enum FontType implements Parcelable {
    SlabSerif(0),
    NotoSans(1);

    public final int code;

    FontType(int code) {
        this.code = code;
    }

    public static final Parcelable.Creator<FontType> CREATOR = new Parcelable.Creator<FontType>() {
        @Override
        public FontType createFromParcel(Parcel source) {
            // Throws IllegalArgumentException when the name matches no constant.
            return FontType.valueOf(source.readString());
        }

        @Override
        public FontType[] newArray(int size) {
            return new FontType[size];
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
