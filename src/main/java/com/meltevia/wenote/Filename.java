package com.meltevia.wenote;

/**
 * Fixed names of working files inside the user data directories.
 */
public enum Filename {
    Mic("mic.m4a");

    public final String filename;

    Filename(String filename) {
        this.filename = filename;
    }
}
