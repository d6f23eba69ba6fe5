package com.meltevia.wenote;

/**
 * The style variant of a theme: every Theme has one style per type.
 */
public enum ThemeType {
    Main,
    TransparentStatusBar,
    Preference,
    Search,
    Matisse
}
