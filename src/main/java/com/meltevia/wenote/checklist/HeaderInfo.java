/*
 * A mutable pair of header text and expanded flag, made with newInstance and duplicated with copy;
 * value equality over both fields lets a diff tell whether the checked header row must be rebound.
 */
package com.meltevia.wenote.checklist;

import java.util.Objects;

/**
 * State of the checked section's header: its text ("3 checked items", null when there are none)
 * and whether the checked items are shown (expanded) or hidden (collapsed).
 */
public class HeaderInfo {
    private String text;
    private boolean itemVisible;

    private HeaderInfo(String text, boolean itemVisible) {
        this.text = text;
        this.itemVisible = itemVisible;
    }

    public static HeaderInfo newInstance(String text, boolean itemVisible) {
        return new HeaderInfo(text, itemVisible);
    }

    /**
     * Returns a separate object with the same two fields, so a caller can keep a snapshot that
     * later setText or setItemVisible calls on this object do not change.
     */
    public HeaderInfo copy() {
        return new HeaderInfo(text, itemVisible);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HeaderInfo that = (HeaderInfo) o;
        return itemVisible == that.itemVisible && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null text counts as 0 and a true flag adds 1, so ("3 checked
        // items", true) hashes exactly one above ("3 checked items", false).
        return 31 * (text != null ? text.hashCode() : 0) + (itemVisible ? 1 : 0);
    }
}
