package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date within the current year with a 12-hour time. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class DateFormatYearFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
    }

}
