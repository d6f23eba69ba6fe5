package com.meltevia.wenote.repository;

import androidx.room.Room;

import com.meltevia.wenote.WeNoteApplication;

/**
 * The backup list schema opened from a given file: the "local-backup" copy inside an exported or
 * imported zip. NamedBackupDatabaseRegistry keeps one open instance per file.
 */
public abstract class LocalBackupNamedRoomDatabase extends LocalBackupRoomDatabase {

    /**
     * Journal mode TRUNCATE keeps the whole database in the one file, so it can be zipped once
     * closed.
     */
    public static LocalBackupNamedRoomDatabase create(String fileName) {
        makeParentDirectories(fileName);
        return Room.databaseBuilder(
                WeNoteApplication.instance(),
                LocalBackupNamedRoomDatabase.class,
                fileName
        ).setJournalMode(JournalMode.TRUNCATE).build();
    }
}
