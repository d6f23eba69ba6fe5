/*
 * Receives the icon dialog's result: a chosen icon or an unstick request.
 */
package com.meltevia.wenote.sticky;

public interface StickyIconListener {
    void selectIcon(StickyIcon icon);
    void unstick();
}
