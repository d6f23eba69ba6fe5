/*
 * Lists the purchasable items, each with its store SKU string and SKU type. A constant is
 * parcelled by writing only its name, so a reader must look it up by name.
 */
package com.meltevia.wenote.billing;

import android.os.Parcel;
import android.os.Parcelable;

public enum Shop implements Parcelable {

    //premium item
    @Deprecated Premium("premium", "inapp"),
    Combo("combo", "inapp"),

    //feature-specific items
    Color("color", "inapp"),
    Theme("theme", "inapp"),
    Recording("recording", "inapp"),
    NoteList("note_list", "inapp"),
    StickIcon("stick_icon","inapp");


    /**
     * ShopUtils maps purchases back to constants through this value, so each SKU must be unique.
     */
    public final String sku;
    public final String sku_type;

    Shop(String sku, String sku_type) {
        this.sku = sku;
        this.sku_type = sku_type;
    }

    public boolean isInApp() {
        return "inapp".equals(sku_type);
    }

    public static final Parcelable.Creator<Shop> CREATOR = new ShopCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
