/*
 * Covers attachments in the text editor, the full-screen viewer and the attachment quality
 * setting. Picked images and camera shots are passed to NoteEditFragment.onActivityResult, and the
 * resulting copy work runs on the AttachmentFiles executor before results come back to the main
 * thread. finishAttachmentJobs waits on that executor and then idles the looper, so the note's
 * attachment list is complete before any assertion. Test images are real PNG or JPEG files written
 * with ImageIO, and size decodes only their bounds to check what a copy stored.
 */
package com.meltevia.wenote.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NoteEditFragment;
import com.rd.PageIndicatorView;
import com.zhihu.matisse.ui.MatisseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Attachments: picked images and camera photos in the text editor, the full-screen viewer, and
 * the attachment quality.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    /**
     * The quality lives in the shared WeNoteOptions singleton, which outlasts a test, so any
     * change made by a test is undone here.
     */
    @After
    public void resetQuality() {
        WeNoteOptions.INSTANCE.setAttachmentQuality(AttachmentQuality.Good);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the attachment jobs, then delivers their results on the main thread.
     */
    private static void finishAttachmentJobs() throws Exception {
        // Submitting an empty task and waiting for it lets the jobs queued earlier finish first,
        // as long as the executor runs tasks in the order they were submitted. The 10 second limit
        // makes the test fail instead of hanging.
        AttachmentFiles.getExecutor().submit(() -> { }).get(10, TimeUnit.SECONDS);
        idle();
    }

    private static File image(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A blank black image of the given size, written as a real PNG that BitmapFactory can
        // decode later.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // allocated, so this reads just the stored dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private static AttachmentFiles.PhotoCaptureResult copy(File image) throws Exception {
        // The copy runs on the attachment executor, not the test thread. A result that takes
        // longer than 10 seconds fails the test.
        return AttachmentFiles.getExecutor().submit(() -> AttachmentFiles.copyImage(
                Uri.fromFile(image), new ArrayList<>(), WeNoteApplication.instance())).get(10, TimeUnit.SECONDS);
    }

    private static NoteEditFragment openTextEditor() {
        Note note = new Note();
        note.getPlainNote().setType(PlainNote.Type.Text);
        Intent intent = new Intent();
        // The Parcelable cast picks the putExtra overload for Parcelable. An enum is also
        // Serializable, so without the cast the call would be ambiguous.
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) FragmentType.Notes);
        ActivityController<NewGenericFragmentActivity> controller =
                Robolectric.buildActivity(NewGenericFragmentActivity.class, intent).setup();
        idle();
        // The activity hosts the editor in R.id.content; if a different fragment were shown there,
        // the cast would throw.
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
        return (NoteEditFragment) fragment;
    }

    @Test
    public void pickedImagesAndCameraPhotoBecomeAttachmentsShownInCollage() throws Exception {
        File media = WeNoteApplication.instance().getCacheDir();
        ArrayList<Uri> picked = new ArrayList<>(Arrays.asList(
                Uri.fromFile(image(media, "a.png", 40, 20)),
                Uri.fromFile(image(media, "b.png", 30, 30))));
        NoteEditFragment editor = openTextEditor();

        Intent pickerResult = new Intent();
        pickerResult.putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, picked);
        // Both picked uris arrive together in the Matisse selection extra, in the order they were
        // picked.
        editor.onActivityResult(6, Activity.RESULT_OK, pickerResult);
        finishAttachmentJobs();

        // The camera app writes its shot to the file behind the FileProvider uri the editor hands it.
        Uri cameraUri = AttachmentFiles.getCameraUri();
        // The provider authority shows the camera uri is a content uri served by the app's
        // FileProvider, not a plain file uri.
        assertEquals("com.meltevia.wenote.provider", cameraUri.getAuthority());
        File shot = AttachmentFiles.getCameraFile();
        shot.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // Querying the uri through the content resolver checks that the provider reports the
        // file's display name and byte size to whoever receives the uri.
        try (Cursor cursor = WeNoteApplication.instance().getContentResolver().query(cameraUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(shot.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(shot.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // No result intent is passed, because the shot is already in the camera file the editor
        // handed out.
        editor.onActivityResult(5, Activity.RESULT_OK, null);
        finishAttachmentJobs();

        List<Attachment> attachments = editor.getNote().getAttachments();
        // Two picked images plus one photo make three, in order: index 0 is a.png (40 wide) and
        // index 2 is the 16-pixel-wide camera shot.
        assertEquals(3, attachments.size());
        assertEquals(Attachment.Type.Image, attachments.get(0).getType());
        assertEquals(40, attachments.get(0).getWidth());
        assertEquals(Attachment.Type.Photo, attachments.get(2).getType());
        assertEquals(16, attachments.get(2).getWidth());
        for (Attachment attachment : attachments) {
            File file = new File(attachment.getPath());
            assertTrue(file.isFile());
            // Each attachment is a copy stored in the attachment directory, not the cache or
            // camera file it came from.
            assertEquals(new File(UserDataDirectory.Attachment.get()).getCanonicalPath(), file.getParent());
        }

        CollageView collageView = editor.requireView().findViewById(R.id.collage_view);
        assertEquals(View.VISIBLE, collageView.getVisibility());
        // The collage becomes visible and shows exactly the note's attachment list.
        assertEquals(attachments, collageView.getAttachments());
    }

    @Test
    public void viewerOpensOnTappedAttachmentAndReturnsListAfterDelete() throws Exception {
        ArrayList<Attachment> attachments = new ArrayList<>();
        File dir = WeNoteApplication.instance().getCacheDir();
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            attachments.add(AttachmentFiles.createAttachment(image(dir, name, 8, 8), 8, 8, Attachment.Type.Image));
        }
        Intent intent = new Intent(WeNoteApplication.instance(), ScreenSlidePagerActivity.class);
        intent.putParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS", new ArrayList<>(attachments));
        // Index 1 opens the viewer on the middle attachment, b.png.
        intent.putExtra("INTENT_EXTRA_INDEX", 1);
        ScreenSlidePagerActivity viewer = Robolectric.buildActivity(ScreenSlidePagerActivity.class, intent).setup().get();

        ViewPager pager = viewer.findViewById(R.id.view_pager);
        PageIndicatorView indicator = viewer.findViewById(R.id.page_indicator_view);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, indicator.getCount());
        assertEquals(1, indicator.getSelection());

        ShadowActivity shadow = shadowOf(viewer);
        // clickMenuItem returns true only if the delete item was found and handled; it removes the
        // page being shown, which is index 1.
        assertTrue(shadow.clickMenuItem(R.id.action_delete));
        // The result is read after finishing, which is what the calling screen receives.
        viewer.finish();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<Attachment> left = shadow.getResultIntent().getParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS");
        // Removing index 1 from a, b, c leaves a and c, in their original order.
        assertEquals(Arrays.asList(attachments.get(0), attachments.get(2)), left);
    }

    @Test
    public void readOnlyViewerCannotDelete() {
        Intent intent = new Intent(WeNoteApplication.instance(), ScreenSlidePagerActivity.class);
        // An empty list is enough here, because only the menu's state is checked.
        intent.putParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS", new ArrayList<Attachment>());
        intent.putExtra("INTENT_EXTRA_READONLY", true);
        ScreenSlidePagerActivity viewer = Robolectric.buildActivity(ScreenSlidePagerActivity.class, intent).setup().get();
        // Idling first lets any work posted during startup run before the toolbar menu is read.
        idle();
        Toolbar toolbar = viewer.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void chosenQualityIsStoredAndLimitsImageSize() throws Exception {
        AttachmentQualityDialog dialog = AttachmentQualityDialog.newInstance();
        QualityHost host = new QualityHost();
        ActivityController<androidx.fragment.app.FragmentActivity> controller =
                Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup();
        // commitNow adds the host synchronously, so it is attached before it becomes the dialog's
        // target.
        controller.get().getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        // The dialog hands the chosen quality to its target fragment, and QualityHost stores it in
        // the options.
        dialog.setTargetFragment(host, 0);
        dialog.show(controller.get().getSupportFragmentManager(), "dialog");
        idle();
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) dialog.getDialog();
        assertNotNull(alert);
        android.widget.ListView list = alert.getListView();
        // The row position is taken from the enum ordinal, which relies on the dialog listing
        // qualities in enum order.
        int low = AttachmentQuality.Low.ordinal();
        // performItemClick with a real row view from the adapter fires the list's click listener
        // as if that row were tapped.
        list.performItemClick(list.getAdapter().getView(low, null, list), low, low);
        idle();
        assertEquals(AttachmentQuality.Low, WeNoteOptions.INSTANCE.getAttachmentQuality());

        File big = image(WeNoteApplication.instance().getCacheDir(), "big.png", 3000, 1500);
        // At Low, the 3000 by 1500 image is scaled down to 1024 wide while keeping its 2:1 ratio:
        // 1500 × 1024 / 3000 = 512 high.
        AttachmentFiles.PhotoCaptureResult small = copy(big);
        assertEquals(1024, small.width);
        assertEquals(512, small.height);
        // The file on disk really has the reduced width, not just the reported result.
        assertEquals(1024, size(small.file)[0]);

        WeNoteOptions.INSTANCE.setAttachmentQuality(AttachmentQuality.Best);
        AttachmentFiles.PhotoCaptureResult best = copy(big);
        // At Best, the copy keeps the original 3000 pixel width.
        assertEquals(3000, best.width);
        assertEquals(3000, size(best.file)[0]);
    }

    /**
     * Stores the picked quality the way the settings screen does.
     */
    public static class QualityHost extends Fragment implements AttachmentQualityListener {
        /**
         * The class is public and static so the fragment manager can recreate it by reflection,
         * which it requires of any fragment.
         */
        @Override
        public void onAttachmentQualityChanged(AttachmentQuality quality) {
            WeNoteOptions.INSTANCE.setAttachmentQuality(quality);
        }
    }
}
