package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Short date in another year. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class ShortDateFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    }

}
