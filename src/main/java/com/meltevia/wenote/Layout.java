/*
 * The card layouts, each pairing a database code with a display-name resource; the enum crosses
 * Bundles as a Parcelable that holds only the constant name.
 */
package com.meltevia.wenote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How note cards are laid out. code is the value stored in the database; stringResourceId names
 * the layout.
 */
public enum Layout implements Parcelable {
    List(0, R.string.layout_list),
    CompactList(1, R.string.layout_compact_list),
    Grid(2, R.string.layout_grid),
    CompactGrid(3, R.string.layout_compact_grid),
    StaggeredGrid(4, R.string.layout_staggered_grid);

    /**
     * Stored value: codes must stay unique and unchanged, because the stored number is what
     * identifies the layout, e.g. 4 for StaggeredGrid.
     */
    public final int code;
    public final int stringResourceId;

    Layout(int code, int stringResourceId) {
        this.code = code;
        this.stringResourceId = stringResourceId;
    }

    public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel source) {
            // Parcels carry name(), not code, so the two are independent; an unknown name makes
            // valueOf throw.
            return Layout.valueOf(source.readString());
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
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
