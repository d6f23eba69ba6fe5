/*
 * Writes a Trash to a Parcel, rewinds to position 0 and reads it back through CREATOR, expecting
 * an equal object; without the rewind, reading would start after the written data.
 */
package com.meltevia.wenote.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrashTest {
    @Test
    public void trashSurvivesParcel() {
        Trash trash = new Trash("uuid-1", 1234L);
        Parcel parcel = Parcel.obtain();
        trash.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(trash, Trash.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
