package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Short date within the current year. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class ShortDateTimeFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("d MMM", Locale.getDefault());
    }

}
