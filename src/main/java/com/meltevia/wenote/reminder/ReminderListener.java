package com.meltevia.wenote.reminder;

/**
 * Receives the result of ReminderDialogFragment; implemented by its target fragment.
 */
public interface ReminderListener {

    void onReminderSet(Reminder reminder);

    void onReminderRemoved();

}
