/*
 * Writes the array as its size followed by key and value int pairs, with 1 for true and 0 for
 * false, and rebuilds it by reading the same pairs in order.
 */
package com.meltevia.wenote;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that can be put into a Bundle, e.g. the selected rows handed to a dialog.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static final Creator<SparseBooleanArrayParcelable> CREATOR = new Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable();
            // The read order must mirror writeToParcel: the size, then each key followed by its
            // flag. For example, {3:true, 7:false} is written as 2, 3, 1, 7, 0.
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                int key = source.readInt();
                array.put(key, source.readInt() != 0);
            }
            return array;
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    /**
     * CREATOR uses this public no-argument constructor to build the empty array it then fills.
     */
    public SparseBooleanArrayParcelable() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size = size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeInt(keyAt(i));
            dest.writeInt(valueAt(i) ? 1 : 0);
        }
    }
}
