package com.meltevia.wenote.calendar;

/**
 * The day a calendar week starts on.
 */
public enum FirstDayOfWeek {
    Sunday,
    Monday,
    Saturday
}
