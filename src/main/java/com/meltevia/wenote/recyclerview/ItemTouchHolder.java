package com.meltevia.wenote.recyclerview;

/**
 * A row that shows when it is picked up and put down by a drag.
 */
public interface ItemTouchHolder {

    void onItemSelected();

    void onItemClear();
}
