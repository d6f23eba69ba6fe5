/*
 * Rebuilds a QuickAdd from a parcel by reading one string and resolving it with QuickAdd.valueOf,
 * so the writer must have stored the constant's name.
 */
package com.meltevia.wenote.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class QuickAddCreator implements Parcelable.Creator<QuickAdd> {
  @Override
  public QuickAdd createFromParcel(Parcel source) {
    return QuickAdd.valueOf(source.readString());
  }

  @Override
  public QuickAdd[] newArray(int size) {
    return new QuickAdd[size];
  }
}
