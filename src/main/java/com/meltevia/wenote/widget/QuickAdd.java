/*
 * Lists the five quick-add actions, each with a plain icon, a selector icon and a title string
 * resource. It is Parcelable by writing only the constant's name.
 */
package com.meltevia.wenote.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

public enum QuickAdd implements Parcelable {
  NewNote(R.drawable.baseline_note_add_white_24, R.drawable.add_note_icon_selector, R.string.new_note),
  NewChecklist(R.drawable.baseline_format_list_bulleted_white_24, R.drawable.add_checklist_icon_selector, R.string.new_checklist),
  TakePhoto(R.drawable.ic_camera_white_24dp, R.drawable.camera_icon_selector, R.string.take_photo),
  Drawing(R.drawable.baseline_brush_white_24, R.drawable.drawing_icon_selector, R.string.drawing),
  Recording(R.drawable.baseline_mic_white_24, R.drawable.recording_icon_selector, R.string.recording);

  public static final Creator<QuickAdd> CREATOR = new QuickAddCreator();

  public final int iconResourceId;
  public final int iconSelectorResourceId;
  public final int stringResourceId;

  private QuickAdd(int iconResourceId, int iconSelectorResourceId, int stringResourceId) {
    this.iconResourceId = iconResourceId;
    this.iconSelectorResourceId = iconSelectorResourceId;
    this.stringResourceId = stringResourceId;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Only name() is written, so renaming a constant changes what any parcel carrying it holds.
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name());
  }
}
