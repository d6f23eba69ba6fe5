package com.meltevia.wenote.billing;

import android.os.Parcel;
import android.os.Parcelable;

final class ShopCreator implements Parcelable.Creator<Shop> {
    @Override
    public Shop createFromParcel(Parcel source) {
        // Expects a constant name, as written by Shop.writeToParcel.
        return Shop.valueOf(source.readString());
    }

    @Override
    public Shop[] newArray(int size) {
        return new Shop[size];
    }
}
