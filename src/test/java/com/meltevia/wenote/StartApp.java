/*
 * Saves PNG screenshots of the app's main screens by running them in Robolectric with native
 * graphics, on a fixed phone-sized configuration. start looks up the launcher activity through the
 * package manager instead of naming a class. It saves that screen, then uses the drawer to show
 * archive and trash, opens the editor on a sample text note through NoteEditorTest's helpers, and
 * builds the settings activity. save runs the main looper so layout and drawing are done, asks
 * PixelCopy for the window's pixels, runs the looper again so the callback is delivered, and then
 * writes the file.
 */
package com.meltevia.wenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NoteEditorTest;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): opens the launcher activity that the manifest names, under
 * Robolectric, and saves a PNG of its screen to target/screen-start.png, then one of each main
 * screen: target/screen-archive.png, screen-trash.png, screen-editor.png, screen-settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // A package with no launcher entry in its manifest gives a null intent, which the
        // assertion below catches before getComponent is called.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // Passing the launch intent gives the activity the same intent it would get when started
        // from the home screen.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        save(activity, new File("target/screen-start.png"));

        // The other main screens: archive and trash from the drawer, the editor and settings.
        MainActivity main = (MainActivity) activity;
        NavigationView navigationView = main.findViewById(R.id.nav_view);
        // Calling the selection handler directly swaps the content; save idles the looper before
        // capturing, so the new fragment is on screen.
        main.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_archive));
        save(main, new File("target/screen-archive.png"));
        main.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_trash));
        save(main, new File("target/screen-trash.png"));
        Note note = NoteEditorTest.newNote(PlainNote.Type.Text);
        note.getPlainNote().setTitle("Shopping");
        note.getPlainNote().setBody("Milk, bread and eggs");
        // The editor activity returned by NoteEditorTest.open is captured with the sample title
        // and body already in the note.
        save(NoteEditorTest.open(note).get(), new File("target/screen-editor.png"));
        save(Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get(),
                new File("target/screen-settings.png"));
    }

    /** Copies the activity's window into a PNG file. */
    static void save(Activity activity, File file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The qualifiers give a 411 by 891 dp screen at xxhdpi, which is three pixels per dp. For
        // a full-screen window that is a 1233 by 2673 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A one-element array lets the lambda store the result. -1 is not a PixelCopy result code,
        // so if the callback never ran, the assertion fails.
        int[] result = {-1};
        // The callback is posted to a main-looper handler, so it only runs when the looper is
        // idled on the next line.
        PixelCopy.request(activity.getWindow(), bitmap, r -> result[0] = r, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PixelCopy.SUCCESS, result[0]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
