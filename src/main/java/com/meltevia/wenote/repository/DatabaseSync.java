/*
 * Moves note data between the app's live Room database and named backup database files.
 * pushDatabase and mergeDatabases overwrite a file with a copy, syncFromBackupDatabase merges a
 * downloaded backup into the live data by uuid, name and synced timestamp, and restoreFromBackup
 * replaces the live data with a backup's. Each of these works inside one transaction on the
 * database it writes and closes the named database in its finally block, so a failure rolls back
 * the writes but still releases the file. The private copy helpers carry a row's fields while
 * keeping the target's id.
 */
package com.meltevia.wenote.repository;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.ImaginaryUuid;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoTrash;
import com.meltevia.wenote.model.Trash;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.sync.DriveSync;
import com.meltevia.wenote.ui.ThemeHelper;
import com.meltevia.wenote.widget.AppWidgetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseSync {

    /**
     * One worker thread, so every task queued through getExecutor runs alone and in the order it
     * was submitted; a long sync holds back later queued note edits until it finishes.
     */
    private static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public static Executor getExecutor() {
        return ioExecutor;
    }

    public static String getLocalBackupPath() {
        // Joins by plain string concatenation, so the separator between directory and name has to
        // come from getBackupDirectory itself.
        return BackupUtils.getBackupDirectory() + "local-backup";
    }

    // Copies the current database into the given database file, the trash too when copyTrash is set.
    public static void pushDatabase(String backupFilePath, boolean copyTrash) {
        // The target file is emptied with clearAllTables before copying, so it ends up holding
        // only the current data. Notes go in after clearLegacyReminderTimestamps, which changes
        // the loaded list in place.
        WeNoteRoomDatabase sourceDB = WeNoteRoomDatabase.getInstance();
        WeNoteNamedRoomDatabase backupDB = WeNoteNamedRoomDatabase.getInstance(backupFilePath);

        backupDB.beginTransaction();
        try {
            backupDB.clearAllTables();

            NoteDao destNoteDao = backupDB.noteDao();
            List<Note> srcNotes = sourceDB.noteDao().getAllNotes();
            clearLegacyReminderTimestamps(srcNotes);
            destNoteDao.insertNotes(srcNotes);

            // Trash rows and tab trash rows are copied only when copyTrash is set;
            // pushCurrentDatabase passes true, so the Drive backup carries the deletions that
            // syncFromBackupDatabase later reads.
            if (copyTrash) {
                destNoteDao = backupDB.noteDao();
                destNoteDao.insertTrashes(sourceDB.noteDao().getAllTrash());
            }

            backupDB.tabInfoDao().insertTabInfos(sourceDB.tabInfoDao().getTabInfos());
            if (copyTrash) {
                backupDB.tabInfoDao().insertTabInfoTrashes(sourceDB.tabInfoDao().getTabInfoTrashes());
            }

            Password password = sourceDB.passwordDao().getCurrent();
            if (password != null) {
                backupDB.passwordDao().insert(password);
            }

            // If any step above throws, endTransaction runs without setTransactionSuccessful and
            // the copied rows are rolled back; the file is closed either way.
            backupDB.setTransactionSuccessful();
        }
        finally {
            backupDB.endTransaction();
            backupDB.close();
        }
    }

    // If the note is not deleted, and its synced timestamp is later in the backup, the version in backup replaces the one in current database.
    public static void syncFromBackupDatabase() {
        // Deletions are the union of both databases' trash: a uuid trashed on either side beats
        // any edit, so a note trashed here is not revived by a newer backup copy.
        Set<String> backupNoteDeletions = new HashSet<>();
        Set<String> backupTabDeletions = new HashSet<>();

        Set<String> tabNames = new HashSet<>();

        Set<String> requireTabs = new HashSet<>();

        Map<String, Note> backupNotes = new HashMap<>();
        Map<String, TabInfo> backupTabs = new HashMap<>();
        // Tabs are also indexed by name, so a tab created on two devices under one name but
        // different uuids is matched as a single tab.
        Map<String, TabInfo> backupTabsByName = new HashMap<>();

        List<Note> updateNotes = new ArrayList<>();
        List<Note> addNotes = new ArrayList<>();
        List<Note> deleteNotes = new ArrayList<>();

        Set<String> currentNotesUuid = new HashSet<>();
        List<TabInfo> updateTabs = new ArrayList<>();
        List<TabInfo> addTabs = new ArrayList<>();
        List<TabInfo> deleteTabs = new ArrayList<>();

        Set<String> currentTabsUuid = new HashSet<>();
        Set<String> currentTabNames = new HashSet<>();

        // Only the live database gets a transaction; the backup file is only read and is closed in
        // the finally block.
        WeNoteNamedRoomDatabase backupDB = WeNoteNamedRoomDatabase.getInstance(DriveSync.getBackupFilePath());
        WeNoteRoomDatabase currentDB = WeNoteRoomDatabase.getInstance();

        currentDB.beginTransaction();

        try {
            for (Trash trash : currentDB.noteDao().getAllTrash()) {
                backupNoteDeletions.add(trash.getUuid());
            }

            for (Trash trash : backupDB.noteDao().getAllTrash()) {
                backupNoteDeletions.add(trash.getUuid());
            }

            for (TabInfoTrash tabInfoTrash : currentDB.tabInfoDao().getTabInfoTrashes()) {
                backupTabDeletions.add(tabInfoTrash.getUuid());
            }

            for (TabInfoTrash tabInfoTrash : backupDB.tabInfoDao().getTabInfoTrashes()) {
                backupTabDeletions.add(tabInfoTrash.getUuid());
            }

            for (Note note : backupDB.noteDao().getAllNotes()) {
                backupNotes.put(note.getPlainNote().getUuid(), note);
            }

            for (TabInfo tabInfo : backupDB.tabInfoDao().getTabInfos()) {
                backupTabs.put(tabInfo.getUuid(), tabInfo);
                backupTabsByName.put(tabInfo.getName(), tabInfo);
            }

            for (TabInfo tabInfo : currentDB.tabInfoDao().getTabInfos()) {
                String uuid = tabInfo.getUuid();
                String name = tabInfo.getName();

                currentTabsUuid.add(uuid);

                if (backupTabDeletions.contains(uuid)) {
                    deleteTabs.add(tabInfo);
                }
                else {
                    // Match by uuid first, then by name. Example: live tab uuid A named Work at
                    // synced timestamp 100 and backup tab uuid B named Work at 200 updates A with
                    // B's name, colors, order and focus, still under uuid A; B is then skipped
                    // below because Work is already in currentTabNames.
                    TabInfo backupTab = backupTabs.get(uuid);
                    if (backupTab == null) {
                        backupTab = backupTabsByName.get(name);
                    }
                    if (backupTab != null) {
                        if (backupTab.getSyncedTimestamp() > tabInfo.getSyncedTimestamp()) {
                            copyTabInfo(backupTab, tabInfo);
                            AppUtils.requireTrue(tabInfo.getUuid().equals(uuid));
                            updateTabs.add(tabInfo);
                        }
                    }
                    if (!AppUtils.isBlank(tabInfo.getName())) {
                        currentTabNames.add(tabInfo.getName());
                    }
                }
            }

            for (Map.Entry<String, TabInfo> entry : backupTabs.entrySet()) {
                TabInfo backupTab = entry.getValue();
                String uuid = backupTab.getUuid();
                String name = backupTab.getName();

                // A backup tab is added only if its uuid is new, not trashed on either side, and
                // its name is blank or not used by a surviving live tab.
                if (!currentTabsUuid.contains(uuid) && !backupTabDeletions.contains(uuid) && (AppUtils.isBlank(name) || !currentTabNames.contains(name))) {
                    TabInfo tabInfo = new TabInfo(backupTab.getType(), backupTab.getName(), backupTab.getColorIndex(), backupTab.getCustomColor(), backupTab.getIconIndex(), backupTab.getUuid());
                    copyTabInfo(backupTab, tabInfo);
                    AppUtils.requireTrue(tabInfo.getUuid().equals(uuid));
                    AppUtils.requireTrue(backupTab.getUuid().equals(tabInfo.getUuid()));
                    addTabs.add(tabInfo);
                }
            }

            // Deletes go first, then updates and additions, so the repository reads below see the
            // merged tab set; a Settings tab count other than one is only logged, not corrected.
            currentDB.tabInfoDao().deleteTabInfos(deleteTabs);
            currentDB.tabInfoDao().insertTabInfos(updateTabs);
            currentDB.tabInfoDao().insertTabInfos(addTabs);

            AppUtils.syncTabs(null, TabInfoRepository.INSTANCE.getAllTabInfos(), false);

            int settingsCount = currentDB.tabInfoDao().getTabInfosByType(TabInfo.Type.Settings.code).size();
            if (settingsCount != 1) {
                AppUtils.logEvent("Utils", "syncFromBackupDB", "fatal : " + settingsCount + ", 1.65");
            }

            // tabNames is rebuilt from the merged tabs, so a label matching a tab just added from
            // the backup does not ask for a new tab.
            for (TabInfo tabInfo : currentDB.tabInfoDao().getTabInfos()) {
                if (!AppUtils.isBlank(tabInfo.getName())) {
                    tabNames.add(tabInfo.getName());
                }
            }

            for (Note note : currentDB.noteDao().getAllNotes()) {
                String uuid = note.getPlainNote().getUuid();
                currentNotesUuid.add(uuid);

                if (backupNoteDeletions.contains(uuid)) {
                    deleteNotes.add(note);
                }
                else {
                    Note backupNote = backupNotes.get(uuid);
                    // The backup wins only with a strictly later synced timestamp; equal
                    // timestamps keep the live note. The copy keeps the live row id, and both
                    // reminder timestamps are zeroed instead of being taken from the backup.
                    if (backupNote != null && backupNote.getPlainNote().getSyncedTimestamp() > note.getPlainNote().getSyncedTimestamp()) {
                        copyNoteInto(backupNote, note);
                        AppUtils.requireTrue(note.getPlainNote().getUuid().equals(uuid));
                        AppUtils.requireTrue(backupNote.getPlainNote().getUuid().equals(note.getPlainNote().getUuid()));
                        note.getPlainNote().setReminderLastTimestamp(0);
                        note.getPlainNote().setReminderActiveTimestamp(0);

                        String label = note.getPlainNote().getLabel();
                        if (!AppUtils.isBlank(label) && !tabNames.contains(label)) {
                            requireTabs.add(label);
                        }

                        updateNotes.add(note);
                    }
                    else {
                        // Labels of kept notes are checked too, since the tab for a label may have
                        // been deleted in the tab merge above.
                        String label = note.getPlainNote().getLabel();
                        if (!AppUtils.isBlank(label) && !tabNames.contains(label)) {
                            requireTabs.add(label);
                        }
                    }
                }
            }

            // Insert new note
            for (Map.Entry<String, Note> noteEntry : backupNotes.entrySet()) {
                Note note = noteEntry.getValue();
                String uuid = note.getPlainNote().getUuid();

                // A backup note whose uuid is absent from the live database and not trashed on
                // either side becomes a new note; copyNoteInto keeps the id of the fresh Note and
                // points its attachments and recordings at it.
                if (!currentNotesUuid.contains(uuid) && !backupNoteDeletions.contains(uuid)) {
                    Note newNote = new Note();
                    copyNoteInto(note, newNote);

                    AppUtils.requireTrue(newNote.getPlainNote().getUuid().equals(uuid));
                    AppUtils.requireTrue(note.getPlainNote().getUuid().equals(newNote.getPlainNote().getUuid()));

                    newNote.getPlainNote().setReminderLastTimestamp(0);
                    newNote.getPlainNote().setReminderActiveTimestamp(0);

                    String label = newNote.getPlainNote().getLabel();
                    if (!AppUtils.isBlank(label) && !tabNames.contains(label)) {
                        requireTabs.add(label);
                    }

                    addNotes.add(newNote);
                }
            }

            // The two option flags request orphan attachment and recording cleanup instead of
            // deleting files inside this transaction.
            currentDB.noteDao().moveNotesToTrash(deleteNotes);
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
            WeNoteOptions.setShouldDeleteOrphanRecordings(true);
            currentDB.noteDao().insertNotes(updateNotes);
            currentDB.noteDao().insertNotes(addNotes);

            // Create a custom tab for every label that has none yet
            for (String name : requireTabs) {
                if (!TabInfoRepository.INSTANCE.existsByName(name)) {
                    List<TabInfo> tabInfoList = TabInfoRepository.INSTANCE.getAllTabInfos();
                    int colorIndex = 0;
                    // Color continues from the last visible tab and wraps: with last index 3 and
                    // 12 colors the new tab gets 4, with last index 11 it gets 0; when
                    // ThemeHelper.isNoneSet(last) holds it stays 0. existsByName is checked first,
                    // so a label that already has a tab gets none.
                    int last = AppUtils.lastVisibleTabColorIndex(tabInfoList);
                    if (!ThemeHelper.isNoneSet(last)) {
                        colorIndex = (last + 1) % TabInfo.getColorsAttrsLength();
                    }
                    TabInfo tabInfo = TabInfo.newInstance(TabInfo.Type.Custom, name, colorIndex, 0, -1);
                    tabInfo.setSyncedTimestamp(System.currentTimeMillis());
                    tabInfoList.add(tabInfo);
                    AppUtils.sortTabs(tabInfoList);
                    List<TabOrderEntry> tabOrders = AppUtils.reorderTabs(tabInfoList);
                    TabInfoRepository.INSTANCE.updateTabInfoWithOrders(tabInfo, tabOrders);
                }
            }

            // Alarms and sticky notifications are cancelled by row id for each trashed note, so
            // none fire for a note that is gone.
            for (Note note : deleteNotes) {
                ReminderUtils.cancelAlarm(note.getPlainNote().getId());
                StickyNotifications.cancelNotification(note.getPlainNote().getId());
            }

            // All live trash rows are dropped and replaced by the backup's, so both sides end with
            // the same trash lists; the union built above only decided what to delete.
            currentDB.noteDao().deleteTrashEntries(currentDB.noteDao().getAllTrash());
            currentDB.tabInfoDao().deleteAllTabInfoTrashes();

            currentDB.noteDao().insertTrashes(backupDB.noteDao().getAllTrash());
            currentDB.tabInfoDao().insertTabInfoTrashes(backupDB.tabInfoDao().getTabInfoTrashes());

            // Trash older than 90 days is dropped
            long trashedUntilTimestamp = System.currentTimeMillis() - 7776000000L;
            // Pruning runs after the backup trash is copied in, so old entries from either side
            // are cut by the same cutoff.
            currentDB.noteDao().deleteTrashesBefore(trashedUntilTimestamp);
            currentDB.tabInfoDao().deleteTabInfoTrashesBefore(trashedUntilTimestamp);

            // A backup password is taken only when the live database has none and still holds
            // notes after the merge; an existing live password is never replaced here.
            if (currentDB.passwordDao().getCurrent() == null) {
                Password backupPassword = backupDB.passwordDao().getCurrent();
                if (backupPassword != null && currentDB.noteDao().hasNotes()) {
                    currentDB.passwordDao().insert(backupPassword);
                }
            }

            AppWidgetUtils.cleanupOrphanedStickyNoteConfigs();

            currentDB.setTransactionSuccessful();
        }
        finally {
            currentDB.endTransaction();
            backupDB.close();
        }
    }

    /**
     * Like pushDatabase with copyTrash false, but reading from another named file: the target is
     * cleared and gets notes, tabs and the password from the source, with no trash, and both files
     * are closed at the end.
     */
    public static void mergeDatabases(String backupFilePathFrom, String backupFilePathTo) {
        WeNoteNamedRoomDatabase databaseFrom = WeNoteNamedRoomDatabase.getInstance(backupFilePathFrom);
        WeNoteNamedRoomDatabase databaseTo = WeNoteNamedRoomDatabase.getInstance(backupFilePathTo);

        databaseTo.beginTransaction();
        try {
            databaseTo.clearAllTables();

            NoteDao destNoteDao = databaseTo.noteDao();
            List<Note> srcNotes = databaseFrom.noteDao().getAllNotes();
            clearLegacyReminderTimestamps(srcNotes);
            destNoteDao.insertNotes(srcNotes);

            databaseTo.tabInfoDao().insertTabInfos(databaseFrom.tabInfoDao().getTabInfos());

            Password password = databaseFrom.passwordDao().getCurrent();
            if (password != null) {
                databaseTo.passwordDao().insert(password);
            }

            databaseTo.setTransactionSuccessful();
        }
        finally {
            databaseTo.endTransaction();
            databaseTo.close();
            databaseFrom.close();
        }
    }

    public static void restoreFromBackup(String backupDBFile) {
        WeNoteNamedRoomDatabase backupDB = WeNoteNamedRoomDatabase.getInstance(backupDBFile);
        WeNoteRoomDatabase currentDB = WeNoteRoomDatabase.getInstance();

        currentDB.beginTransaction();

        try {
            // Snapshot taken before any insert: only ImaginaryUuid rows left by an earlier restore
            // are removed at the end, while those recorded during this restore stay until the next
            // one. Example: a first restore records uuid X; a second restore deletes the tab or
            // note with uuid X and that row, and records its own new uuids.
            List<ImaginaryUuid> imaginaryUuidList = new ArrayList<>(currentDB.imaginaryUuidDao().getAll());

            for (TabInfo tabInfo : currentDB.tabInfoDao().getTabInfos()) {
                // Immutable-type live tabs are deleted because the backup's immutable tabs are
                // inserted below with their own uuids; other live tabs go through
                // TabInfoRepository.addTabInfo.
                if (tabInfo.isImmutableType()) {
                    currentDB.tabInfoDao().deleteTabInfo(tabInfo);
                }
                else {
                    TabInfoRepository.INSTANCE.addTabInfo(tabInfo);
                }
            }

            for (TabInfo backupTabInfo : backupDB.tabInfoDao().getTabInfos()) {
                TabInfo tabInfo;
                boolean uuidHandled = false;

                // Immutable tabs keep the backup's uuid; other tabs are built without it, and the
                // uuid the new tab carries is recorded as an ImaginaryUuid.
                if (backupTabInfo.isImmutableType()) {
                    tabInfo = TabInfo.newInstance(backupTabInfo.getType(), backupTabInfo.getName(), backupTabInfo.getColorIndex(), backupTabInfo.getCustomColor(), backupTabInfo.getIconIndex(), backupTabInfo.getUuid());
                }
                else {
                    tabInfo = TabInfo.newInstance(backupTabInfo.getType(), backupTabInfo.getName(), backupTabInfo.getColorIndex(), backupTabInfo.getCustomColor(), backupTabInfo.getIconIndex());
                    uuidHandled = true;
                }

                copyTabInfo(backupTabInfo, tabInfo);

                if (uuidHandled) {
                    currentDB.imaginaryUuidDao().insert(new ImaginaryUuid(tabInfo.getUuid()));
                }

                // Set after copyTabInfo, which copies the backup's synced timestamp; in the other
                // order the restore time would be overwritten.
                tabInfo.setSyncedTimestamp(System.currentTimeMillis());
                currentDB.tabInfoDao().insertTabInfo(tabInfo);
            }

            List<Note> existingNotes = currentDB.noteDao().getAllNotes();
            // Every existing note is trashed and its alarm and sticky notification cancelled
            // before the backup notes go in.
            currentDB.noteDao().moveNotesToTrash(existingNotes);
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
            WeNoteOptions.setShouldDeleteOrphanRecordings(true);

            for (Note note : existingNotes) {
                ReminderUtils.cancelAlarm(note.getPlainNote().getId());
                StickyNotifications.cancelNotification(note.getPlainNote().getId());
            }

            for (Note backupNote : backupDB.noteDao().getAllNotes()) {
                Note note = new Note();
                // Restored notes get their uuid from copyWithoutUuid rather than the backup, and
                // each one is recorded as an ImaginaryUuid before being marked synced and
                // inserted.
                copyNoteWithoutUuid(backupNote, note);

                currentDB.imaginaryUuidDao().insert(new ImaginaryUuid(note.getPlainNote().getUuid()));

                BackupUtils.markNoteSynced(note);

                currentDB.noteDao().insertNote(note);
            }

            for (ImaginaryUuid imaginaryUuid : imaginaryUuidList) {
                currentDB.tabInfoDao().deleteTabInfoByUuid(imaginaryUuid.getUuid());
                currentDB.noteDao().deleteNoteByUuid(imaginaryUuid.getUuid());
                currentDB.imaginaryUuidDao().delete(imaginaryUuid);
            }

            // Sync records are added for the live attachment and recording directories, then those
            // directories are deleted and the RestoreAttachment and RestoreRecording directories
            // are renamed into their place; these file steps are not undone if the transaction
            // rolls back.
            AttachmentFileRepository.INSTANCE.addSyncRecord(UserDataDirectory.Attachment.get());
            WeNoteDaoAccessor.INSTANCE.addSyncRecord(UserDataDirectory.Recording.get());

            // The backup decides the password: none in the backup clears the live one.
            Password backupPassword = backupDB.passwordDao().getCurrent();
            if (backupPassword == null) {
                currentDB.passwordDao().deleteAll();
            }
            else {
                currentDB.passwordDao().insert(backupPassword);
            }

            AppUtils.deleteFile(UserDataDirectory.Attachment.get());
            (new File(UserDataDirectory.RestoreAttachment.get())).renameTo(new File(UserDataDirectory.Attachment.get()));
            AppUtils.deleteFile(UserDataDirectory.Recording.get());
            (new File(UserDataDirectory.RestoreRecording.get())).renameTo(new File(UserDataDirectory.Recording.get()));

            AppWidgetUtils.cleanupOrphanedStickyNoteConfigs();

            currentDB.setTransactionSuccessful();
        }
        finally {
            currentDB.endTransaction();
            backupDB.close();
        }
    }

    /**
     * Overwrites noteTo with a copy of noteFrom while keeping noteTo's row id; attachment and
     * recording ids are reset to 0 and their note id set to that row id, so they belong to noteTo
     * rather than to noteFrom's row. The uuid comes from noteFrom.
     */
    private static void copyNoteInto(Note noteFrom, Note noteTo) {
        long id = noteTo.getPlainNote().getId();
        Note copy = noteFrom.copy();
        noteTo.setAttachments(copy.getAttachments());
        noteTo.setRecordings(copy.getRecordings());
        noteTo.setPlainNote(copy.getPlainNote());
        noteTo.getPlainNote().setId(id);
        for (Attachment attachment : noteTo.getAttachments()) {
            attachment.setId(0);
            attachment.setPlainNoteId(id);
        }
        for (Recording recording : noteTo.getRecordings()) {
            recording.setId(0);
            recording.setPlainNoteId(id);
        }
    }

    /**
     * Same steps as copyNoteInto, but it starts from copyWithoutUuid; restoreFromBackup uses it.
     */
    public static void copyNoteWithoutUuid(Note noteFrom, Note noteTo) {
        long id = noteTo.getPlainNote().getId();
        Note copy = noteFrom.copyWithoutUuid();
        noteTo.setAttachments(copy.getAttachments());
        noteTo.setRecordings(copy.getRecordings());
        noteTo.setPlainNote(copy.getPlainNote());
        noteTo.getPlainNote().setId(id);
        for (Attachment attachment : noteTo.getAttachments()) {
            attachment.setId(0);
            attachment.setPlainNoteId(id);
        }
        for (Recording recording : noteTo.getRecordings()) {
            recording.setId(0);
            recording.setPlainNoteId(id);
        }
    }

    /**
     * Copies name, synced timestamp, colors, order and focus only; uuid, type and icon index stay
     * those of tabInfoTo, which lets the sync update a tab matched by name without changing its
     * uuid.
     */
    private static void copyTabInfo(TabInfo tabInfoFrom, TabInfo tabInfoTo) {
        tabInfoTo.setName(tabInfoFrom.getName());
        tabInfoTo.setSyncedTimestamp(tabInfoFrom.getSyncedTimestamp());
        tabInfoTo.setColorIndex(tabInfoFrom.getColorIndex());
        tabInfoTo.setCustomColor(tabInfoFrom.getCustomColor());
        tabInfoTo.setOrder(tabInfoFrom.getOrder());
        tabInfoTo.setFocused(tabInfoFrom.isFocused());
    }

    /**
     * Mutates the given notes in place and returns the same list, which the callers here ignore.
     * Notes whose reminder type is not None keep their timestamp.
     */
    private static List<Note> clearLegacyReminderTimestamps(List<Note> notes) {
        for (Note note : notes) {
            if (note.getPlainNote().getReminderType() == Reminder.Type.None && note.getPlainNote().getReminderLastTimestamp() != 0) {
                // A note without reminder should not keep a reminder timestamp.
                AppUtils.logEvent("Utils", "backwardCompatibleFix", null);
                note.getPlainNote().setReminderLastTimestamp(0);
            }
        }
        return notes;
    }

    /**
     * Writes the live database, trash included, to the Drive backup file that
     * syncFromBackupDatabase reads.
     */
    public static void pushCurrentDatabase() {
        pushDatabase(DriveSync.getBackupFilePath(), true);
    }
}
