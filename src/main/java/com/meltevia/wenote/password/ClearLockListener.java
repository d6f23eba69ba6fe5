/*
 * Callback a target fragment implements to learn that the user confirmed clearing locks.
 */
package com.meltevia.wenote.password;

public interface ClearLockListener {
    void onClearLockConfirmed();
}
