/*
 * Static helpers for recording files. They check names and m4a extensions, build Recording objects
 * from files and format durations. saveRecording copies the mic capture into the recordings
 * directory under a fresh name, together with its measured length. Other helpers delete recording
 * or backup files that no record references, either directly or through a WorkManager job delayed
 * 4 s.
 */
package com.meltevia.wenote.recording;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.Filename;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.backup.BackupDirectory;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.repository.LocalBackupRoomDatabase;
import com.meltevia.wenote.repository.RecordingStore;
import com.meltevia.wenote.repository.WeNoteDaoAccessor;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecordingUtils {
    /**
     * Pairs a saved copy with its duration in milliseconds read from the file's metadata.
     */
    public static class TimedFile {
        public final File file;
        public final long length;

        private TimedFile(File file, long length) {
            this.file = file;
            this.length = length;
        }

        public static TimedFile of(File file, long length) {
            return new TimedFile(file, length);
        }
    }

    /**
     * Matches on file name only, not path.
     */
    public static boolean containsRecording(List<Recording> recordings, Recording recording) {
        return containsRecordingName(recordings, recording.getName());
    }

    public static boolean isM4aFile(File file) {
        return isM4aFileName(file.getName());
    }

    /**
     * Case-insensitive on the last extension: "a.M4A" is true, "a.m4a.bak" is false, and a name
     * with no extension gives "" and false.
     */
    public static boolean isM4aFileName(String filename) {
        String ext = FilenameUtils.getExtension(filename);
        return "m4a".equalsIgnoreCase(ext);
    }

    /**
     * Returns null when the canonical path cannot be resolved, so callers must check. A missing
     * file gives size 0.
     */
    public static Recording createRecording(File file, long length) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            Log.e("Utils", "", e);
            return null;
        }
        long size = file.length();
        Recording recording = new Recording();

        recording.setName(file.getName());
        recording.setPath(path);
        recording.setSize(size);
        recording.setLength(length);

        return recording;
    }

    /**
     * Truncates to whole seconds, and minutes are neither padded nor wrapped: 125999 becomes 2:05,
     * and 3600000 becomes 60:00.
     */
    public static String formatDuration(long millis) {
        long total = millis / 1000;
        long minutes = total / 60;
        long seconds = total % 60;

        return String.format("%01d:%02d", minutes, seconds);
    }

    public static String getMicFilePath() {
        return UserDataDirectory.Mic.get() + Filename.Mic.filename;
    }

    /**
     * Does nothing when the option is off. Otherwise it cancels earlier tagged work first, so only
     * the newest job is pending, and runs it after 4000 ms. The tag must match
     * cancelOrphanCleanup's.
     */
    public static void scheduleOrphanCleanup() {
        if (!WeNoteOptions.isShouldDeleteOrphanRecordings()) {
            return;
        }

        cancelOrphanCleanup();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DeleteOrphanRecordingsWorker.class);
        builder.setInitialDelay(4000L, TimeUnit.MILLISECONDS);
        OneTimeWorkRequest request = builder
                .addTag("com.meltevia.wenote.recording.DeleteOrphanRecordingsWorker")
                .build();
        WorkManager
                .getInstance()
                .enqueue(request);
    }

    private static File getMicFile() {
        return new File(getMicFilePath());
    }

    private static boolean containsRecordingName(List<Recording> recordings, String name) {
        for (Recording recording : recordings) {
            if (recording.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * listFiles gives null for a missing directory, which deletes nothing. Each file is checked
     * against every backup database, and a failed delete is ignored.
     */
    public static void deleteOrphanBackups() {
        String path = BackupDirectory.Recording.get();
        File parent = new File(path);
        File[] children = parent.listFiles();

        if (children != null) {
            for (File child : children) {
                if (isNotInBackup(child)) {
                    child.delete();
                }
            }
        }
    }

    /**
     * Copies the mic capture into the recordings directory, keeping its extension or using m4a
     * when it has none. Returns null when the duration metadata is missing, unparseable or not
     * positive; a null string also reaches the NumberFormatException branch. The copied file is
     * not removed in that case.
     */
    public static TimedFile saveRecording(List<Recording> recordings) {
        File source = getMicFile();
        String targetDir = UserDataDirectory.Recording.get();

        AppUtils.createParentDirs(targetDir);

        String ext = FilenameUtils.getExtension(source.getName());
        if (AppUtils.isBlank(ext)) {
            ext = "m4a";
        }

        // Pick a random name that neither the given recordings nor the database already use.
        String filename;
        // The name is regenerated until it clashes with neither the given list nor a sync record.
        do {
            filename = AppUtils.randomUuid() + "." + ext;
        } while (containsRecordingName(recordings, filename) || WeNoteDaoAccessor.INSTANCE.hasSyncRecord(filename));

        File target = new File(targetDir, filename);
        AppUtils.copyFile(source, target);

        Uri uri = Uri.fromFile(target);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String timestamp;
        try {
            retriever.setDataSource(WeNoteApplication.instance(), uri);
            timestamp = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            // Release failures are only logged, so they cannot replace the result or an earlier
            // exception.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e("Utils", "", e);
            }
        }

        long length;
        try {
            length = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            Log.e("Utils", "", e);
            length = 0L;
        }

        if (length > 0L) {
            return TimedFile.of(target, length);
        }

        return null;
    }

    /**
     * Returns false when the directory cannot be listed or when any file was skipped by the option
     * check. Returns true when every file was examined, including an empty directory, which logs
     * 0. The check repeats per file, so flags set mid-run stop later deletions while earlier ones
     * stand.
     */
    public static boolean deleteOrphanRecordings() {
        String path = UserDataDirectory.Recording.get();
        File parent = new File(path);
        File[] children = parent.listFiles();

        boolean ret = false;
        if (children != null) {
            int i = 0;
            ret = true;
            for (File child : children) {
                // While either flag is set nothing is deleted and the run is reported as incomplete.
                if (!WeNoteOptions.isLoaded() && !WeNoteOptions.isDirty()) {
                    if (isOrphan(child)) {
                        child.delete();
                        ++i;
                    }
                } else {
                    ret = false;
                }
            }

            AppUtils.logEvent("Utils", "deleteOrphanRecordings", Integer.toString(i));
        }

        return ret;
    }

    public static void cancelOrphanCleanup() {
        WorkManager
                .getInstance()
                .cancelAllWorkByTag("com.meltevia.wenote.recording.DeleteOrphanRecordingsWorker");
    }

    /**
     * Matches by file name against the main database's sync records.
     */
    public static boolean isOrphan(File file) {
        return !WeNoteDaoAccessor.INSTANCE.hasSyncRecord(file.getName());
    }

    /**
     * With no backups at all, every file counts as not in a backup.
     */
    private static boolean isNotInBackup(File file) {
        for (Backup backup : LocalBackupRoomDatabase.getInstance().backupDao().getAll()) {
            if (RecordingStore.forDatabase(BackupUtils.getBackupDatabaseFile(backup)).hasRecording(file.getName())) {
                return false;
            }
        }

        return true;
    }
}
