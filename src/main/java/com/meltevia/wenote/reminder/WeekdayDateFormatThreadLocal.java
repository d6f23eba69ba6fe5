/*
 * Per-thread SimpleDateFormat with pattern EEEE, which formats the full weekday name in the
 * default locale.
 */
package com.meltevia.wenote.reminder;

import java.text.SimpleDateFormat;

final class WeekdayDateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("EEEE");
    }

}
