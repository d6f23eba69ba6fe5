/*
 * Gives each thread its own DecimalFormat with two fixed decimal places, since one DecimalFormat
 * instance is not safe to share between threads.
 */
package com.meltevia.wenote.backup;

import java.text.DecimalFormat;

class DecimalFormatThreadLocal extends ThreadLocal<DecimalFormat> {

    final BackupPresenter presenter;

    DecimalFormatThreadLocal(BackupPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected DecimalFormat initialValue() {
        return new DecimalFormat("0.00");
    }
}
