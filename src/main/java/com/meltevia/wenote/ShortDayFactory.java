package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Short date and 24-hour time. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class ShortDayFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault());
    }

}
