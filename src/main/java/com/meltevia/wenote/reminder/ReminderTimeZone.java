package com.meltevia.wenote.reminder;

import org.threeten.bp.ZoneId;

/**
 * The zone every reminder date and time is read in: the device's current default zone, looked up
 * on each call so a zone change on the device is followed.
 */
public final class ReminderTimeZone {

    private ReminderTimeZone() {
    }

    public static ZoneId getZone() {
        return ZoneId.systemDefault();
    }

}
