/*
 * Unparcels an Attachment.Type from its constant name stored as a string; valueOf throws if the
 * name matches no constant or is null.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AttachmentTypeCreator implements Parcelable.Creator<Attachment.Type> {
    @Override
    public Attachment.Type createFromParcel(Parcel in) {
        return Attachment.Type.valueOf(in.readString());
    }

    @Override
    public Attachment.Type[] newArray(int size) {
        return new Attachment.Type[size];
    }
}
