package com.meltevia.wenote.preference;

/**
 * Called on the target fragment when the dialog's log-out button is tapped.
 */
public interface LogOutListener {
    void logOut();
}
