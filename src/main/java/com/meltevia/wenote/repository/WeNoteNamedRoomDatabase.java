package com.meltevia.wenote.repository;

import androidx.room.Room;

import com.meltevia.wenote.WeNoteApplication;

/**
 * The notes schema opened from a given file: a local backup, an export or import copy, or the
 * Drive sync copy. DatabaseRegistry keeps one open instance per file; getInstance opens a separate
 * one that its caller closes when done.
 */
public abstract class WeNoteNamedRoomDatabase extends WeNoteRoomDatabase {

    /**
     * Opens (creating if needed) the notes database in the file name. Journal mode TRUNCATE keeps
     * the whole database in that one file, so it can be copied or zipped once closed.
     */
    public static WeNoteNamedRoomDatabase create(String name) {
        LocalBackupRoomDatabase.makeParentDirectories(name);
        return Room.databaseBuilder(
                WeNoteApplication.instance(),
                WeNoteNamedRoomDatabase.class,
                name
        ).setJournalMode(JournalMode.TRUNCATE).build();
    }

    public static WeNoteNamedRoomDatabase getInstance(String path) {
        return create(path);
    }
}
