package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Short date and 12-hour time. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class ShortTimeFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.getDefault());
    }

}
