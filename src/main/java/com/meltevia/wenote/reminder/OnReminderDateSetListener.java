package com.meltevia.wenote.reminder;

public interface OnReminderDateSetListener {

    /**
     * Month is zero-based (0 = January), as reported by DatePicker.
     */
    void onDateSelected(int year, int month, int dayOfMonth);

}
