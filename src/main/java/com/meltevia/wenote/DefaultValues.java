/*
 * Holds the default theme as a constant; the private constructor blocks instances.
 */
package com.meltevia.wenote;

/**
 * Default values of settings.
 */
public class DefaultValues {
    private DefaultValues() {
    }

    public static final Theme THEME = Theme.Brown;

    public static final Theme DEFAULT_THEME = THEME;
}
