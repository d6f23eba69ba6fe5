/*
 * Rebuilds Attachment objects from a Parcel through Attachment's parcel constructor, and allocates
 * arrays sized for unparcelled lists.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AttachmentCreator implements Parcelable.Creator<Attachment> {
    @Override
    public Attachment createFromParcel(Parcel in) {
        return new Attachment(in);
    }

    @Override
    public Attachment[] newArray(int size) {
        return new Attachment[size];
    }
}
