package com.meltevia.wenote.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.backup.BackupDirectory;
import com.meltevia.wenote.backup.BackupUtils;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Backup;
import com.meltevia.wenote.repository.AttachmentFileRepository;
import com.meltevia.wenote.repository.AttachmentStore;
import com.meltevia.wenote.repository.LocalBackupRoomDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files behind attachments: the camera capture file, copies of chosen images, saved drawings,
 * and the clean-up of files no note or backup holds. Every new file gets a random name in
 * UserDataDirectory.Attachment. Photos and chosen images are scaled down to the chosen
 * AttachmentQuality; drawings are stored as they come.
 */
public class AttachmentFiles {
    private static final String TAG = "AttachmentFiles";

    /**
     * The one file a camera app writes to. UserDataDirectory.Camera is emptied before each
     * capture, so it holds only the latest shot.
     */
    private static final String CAMERA_FILENAME = "camera.jpg";

    private static final String[] EXTENSIONS = {"jpg", "jpeg", "png", "webp", "gif", "bmp"};

    /**
     * A single thread, so the jobs of one note never race for the same random name.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A stored image file with its pixel size.
     */
    public static class PhotoCaptureResult {
        public final File file;
        public final int width;
        public final int height;

        private PhotoCaptureResult(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }
    }

    private AttachmentFiles() {
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    public static File getCameraFile() {
        return new File(UserDataDirectory.Camera.get(), CAMERA_FILENAME);
    }

    /**
     * The content uri the camera app writes to, served by the app's FileProvider. Null when the
     * provider cannot serve the camera directory.
     */
    public static Uri getCameraUri() {
        try {
            return FileProvider.getUriForFile(WeNoteApplication.instance(), AppUtils.getProviderAuthority(), getCameraFile());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "", e);
            return null;
        }
    }

    /**
     * Same as getCameraUri.
     */
    public static Uri getCaptureUri() {
        return getCameraUri();
    }

    /**
     * Stores the camera's capture as a new attachment file. Returns null when there is no
     * decodable capture.
     */
    public static PhotoCaptureResult processCameraPhoto(List<Attachment> attachments) {
        File source = getCameraFile();
        if (!source.isFile()) {
            return null;
        }
        String extension = getExtension(source.getName());
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(source);
            return storeImage(inputStream, AppUtils.isBlank(extension) ? "jpg" : extension, attachments, source);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Same as processCameraPhoto.
     */
    public static PhotoCaptureResult createPhotoResult(List<Attachment> attachments) {
        return processCameraPhoto(attachments);
    }

    /**
     * Same as processCameraPhoto.
     */
    public static PhotoCaptureResult getTakenPhoto(List<Attachment> attachments) {
        return processCameraPhoto(attachments);
    }

    /**
     * Copies an image chosen from the device's media into a new attachment file. Returns null
     * when the uri cannot be read or is not an image.
     */
    public static PhotoCaptureResult copyImage(Uri uri, List<Attachment> attachments, Context context) {
        String extension = AppUtils.getFileExtension(uri);
        if (AppUtils.isBlank(extension) || !isImageExtension(extension)) {
            extension = "jpg";
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            return storeImage(inputStream, extension, attachments, null);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "", e);
            return null;
        } finally {
            AppUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Same as copyImage.
     */
    public static PhotoCaptureResult createImageResult(Uri uri, List<Attachment> attachments, Context context) {
        return copyImage(uri, attachments, context);
    }

    /**
     * Writes a drawing's PNG bytes into a new attachment file. Returns null for missing or
     * undecodable bytes.
     */
    public static PhotoCaptureResult saveDrawing(byte[] data, List<Attachment> attachments) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        File target = newAttachmentFile("png", attachments);
        if (target == null) {
            return null;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            AppUtils.closeQuietly(out);
            target.delete();
            return null;
        } finally {
            AppUtils.closeQuietly(out);
        }
        return new PhotoCaptureResult(target, options.outWidth, options.outHeight);
    }

    /**
     * Same as saveDrawing.
     */
    public static PhotoCaptureResult createDrawingResult(byte[] data, List<Attachment> attachments) {
        return saveDrawing(data, attachments);
    }

    /**
     * Same as saveDrawing.
     */
    public static PhotoCaptureResult saveImage(byte[] data, List<Attachment> attachments) {
        return saveDrawing(data, attachments);
    }

    /**
     * Returns null when the file's canonical path cannot be resolved. Size and MIME type are read
     * at call time.
     */
    public static Attachment createAttachment(File file, int width, int height, Attachment.Type type) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return null;
        }
        Attachment attachment = new Attachment();
        attachment.setName(file.getName());
        attachment.setPath(path);
        attachment.setWidth(width);
        attachment.setHeight(height);
        attachment.setSize(file.length());
        attachment.setType(type);
        attachment.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName())));
        return attachment;
    }

    /**
     * File names are random, so the name tells attachments apart.
     */
    public static boolean containsAttachment(List<Attachment> attachments, Attachment attachment) {
        return containsAttachmentName(attachments, attachment.getName());
    }

    public static boolean isAttachmentFile(File file) {
        return file.isFile() && isAttachmentFileName(file.getName());
    }

    public static boolean isAttachmentFileName(String filename) {
        return isImageExtension(getExtension(filename));
    }

    /**
     * A file is an orphan when no attachment row carries its name.
     */
    public static boolean isOrphan(File file) {
        return !AttachmentFileRepository.INSTANCE.exists(file.getName());
    }

    /**
     * Orphans are left out of backups and syncs. Same as isOrphan.
     */
    public static boolean isExcludedFromBackup(File file) {
        return isOrphan(file);
    }

    /**
     * Deletes files in the backup attachment folder that no local backup's database lists.
     */
    public static void deleteOrphanBackups() {
        File[] children = new File(BackupDirectory.Attachment.get()).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (isNotInBackup(child)) {
                child.delete();
            }
        }
    }

    /**
     * Called where a backup attempt is rolled back; the attachment files shared by backups are
     * left to this clean-up. Same as deleteOrphanBackups.
     */
    public static void deleteOrphanAttachments() {
        deleteOrphanBackups();
    }

    /**
     * Also true when there are no backups at all.
     */
    private static boolean isNotInBackup(File file) {
        String name = file.getName();
        for (Backup backup : LocalBackupRoomDatabase.getInstance().backupDao().getAll()) {
            List<Attachment> attachments = AttachmentStore.forDatabase(BackupUtils.getBackupDatabaseFile(backup)).getAll();
            if (containsAttachmentName(attachments, name)) {
                return false;
            }
        }
        return true;
    }

    private static boolean containsAttachmentName(List<Attachment> attachments, String name) {
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String getExtension(String filename) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) {
            return "";
        }
        return filename.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static boolean isImageExtension(String extension) {
        for (String e : EXTENSIONS) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A random name that neither the given attachments nor the database use. Null when the
     * attachment directory cannot be created.
     */
    private static File newAttachmentFile(String extension, List<Attachment> attachments) {
        String dir = UserDataDirectory.Attachment.get();
        if (!AppUtils.createParentDirs(dir)) {
            return null;
        }
        String filename;
        do {
            filename = AppUtils.randomUuid() + "." + extension;
        } while (containsAttachmentName(attachments, filename) || AttachmentFileRepository.INSTANCE.exists(filename));
        return new File(dir, filename);
    }

    /**
     * Writes the image into a new attachment file, scaled so that its longer side fits the
     * chosen quality. An image already within the limit is copied byte for byte (from
     * sourceFile when given, else from the stream).
     */
    private static PhotoCaptureResult storeImage(InputStream inputStream, String extension,
                                                 List<Attachment> attachments, File sourceFile) throws IOException {
        File target = newAttachmentFile(extension, attachments);
        if (target == null) {
            return null;
        }

        File original = sourceFile;
        if (original == null) {
            // The stream can be read only once: keep a plain copy to measure and scale.
            original = target;
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                AppUtils.closeQuietly(out);
            }
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getAbsolutePath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            target.delete();
            return null;
        }

        int maxSize = WeNoteOptions.INSTANCE.getAttachmentQuality().maxSize;
        int longer = Math.max(width, height);
        if (maxSize <= 0 || longer <= maxSize) {
            if (original != target && !AppUtils.copyFile(original, target)) {
                target.delete();
                return null;
            }
            return new PhotoCaptureResult(target, width, height);
        }

        // Decode at the largest power-of-two step that stays above the limit, then scale exactly.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (decoded == null) {
            target.delete();
            return null;
        }
        float scale = (float) maxSize / longer;
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true);

        String format = "png".equals(extension) || "webp".equals(extension) ? extension : "jpg";
        OutputStream out = null;
        boolean written;
        try {
            out = new FileOutputStream(target);
            written = AppUtils.compressBitmap(scaled, format, out);
        } finally {
            AppUtils.closeQuietly(out);
            if (scaled != decoded) {
                scaled.recycle();
            }
            decoded.recycle();
        }
        if (!written) {
            target.delete();
            return null;
        }
        if (!format.equals(extension) && !"jpeg".equals(extension)) {
            File renamed = newAttachmentFile(format, attachments);
            if (renamed == null || !target.renameTo(renamed)) {
                target.delete();
                return null;
            }
            target = renamed;
        }
        return new PhotoCaptureResult(target, scaledWidth, scaledHeight);
    }
}
