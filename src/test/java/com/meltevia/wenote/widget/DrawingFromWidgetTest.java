/*
 * Drives the widget's drawing launcher. It is expected to start DrawingActivity for a result, and
 * the test answers with a 40x30 single-colour bitmap sent as PNG bytes. The test waits for the
 * attachment executor and the main looper. It then checks that the editor was started with a new
 * note holding one drawing attachment with a non-empty file, and that the launcher finishes.
 */
package com.meltevia.wenote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.divyanshu.draw.activity.DrawingActivity;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The quick-add widget's drawing button: the drawing that comes back becomes the attachment of a
 * new note, opened in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingFromWidgetTest {

    @Test
    public void drawingLandsInANewNote() throws Exception {
        Activity launcher = Robolectric.buildActivity(DrawingLauncherFragmentActivity.class).setup().get();
        // Idling the looper lets the launcher start the drawing screen before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.IntentForResult drawing = shadow.getNextStartedActivityForResult();
        assertEquals(DrawingActivity.class.getName(), drawing.intent.getComponent().getClassName());

        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Quality 100 is ignored for PNG, which is lossless; the bytes go back under
        // INTENT_EXTRA_BITMAP as a drawing screen would return them.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadow.receiveResult(drawing.intent, Activity.RESULT_OK,
                new Intent().putExtra("INTENT_EXTRA_BITMAP", png.toByteArray()));
        // Waiting on an empty task queued after the result lets earlier attachment work on that
        // executor finish; the looper is then idled to run what it posts back.
        AttachmentFiles.getExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent editor = shadow.getNextStartedActivity();
        assertEquals(NewNoteChecklistLauncherFragmentActivity.class.getName(), editor.getComponent().getClassName());
        Note note = editor.getParcelableExtra("INTENT_EXTRA_NOTE");
        assertEquals(1, note.getAttachments().size());
        Attachment attachment = note.getAttachments().get(0);
        assertEquals(Attachment.Type.Drawing, attachment.getType());
        // A length above zero shows the drawing's bytes were written to the attachment's path.
        assertTrue(new File(attachment.getPath()).length() > 0);
        // The launcher has no screen of its own and finishes once it has handed the note to the
        // editor.
        assertTrue(launcher.isFinishing());
    }
}
