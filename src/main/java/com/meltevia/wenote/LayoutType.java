package com.meltevia.wenote;

/**
 * A screen whose note layout is chosen separately.
 */
public enum LayoutType {
    All,
    Calendar
}
