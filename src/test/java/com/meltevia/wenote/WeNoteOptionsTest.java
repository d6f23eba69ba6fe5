/*
 * Checks that options changed in memory are written to preferences when the settings screen
 * pauses. It does this by building a second WeNoteOptions through the private constructor and
 * reading back what it loads. restore runs after each test and resets the shared INSTANCE, because
 * that object keeps its values for later tests in the same run.
 */
package com.meltevia.wenote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;
import com.meltevia.wenote.ui.TextSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class WeNoteOptionsTest {
    private final WeNoteOptions options = WeNoteOptions.INSTANCE;

    @After
    public void restore() {
        options.setTheme(DefaultValues.DEFAULT_THEME);
        options.setTextSize(TextSize.Medium);
        options.setFontType(FontType.SlabSerif);
        options.setLayout(LayoutType.Calendar, Layout.CompactGrid);
        options.setNotesSortInfo(SortInfo.ModifiedTime);
        options.clearShopFlag(Shop.Color);
    }

    /**
     * Builds a second WeNoteOptions the way the process builds INSTANCE, from the preferences.
     */
    private static WeNoteOptions load() throws Throwable {
        // The (String, int) parameters match the name and ordinal that an enum constructor
        // receives. Constructor.newInstance refuses to create enum objects, so the constructor is
        // called through a method handle instead.
        Constructor<WeNoteOptions> constructor =
                WeNoteOptions.class.getDeclaredConstructor(String.class, int.class);
        constructor.setAccessible(true);
        return (WeNoteOptions) MethodHandles.lookup().unreflectConstructor(constructor)
                .invoke("RELOADED", 1);
    }

    @Test
    public void settingsSetOnAScreenSurviveANewLoad() throws Throwable {
        ActivityController<PreferenceFragmentActivity> controller =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup();
        options.setTheme(Theme.Dark);
        options.setTextSize(TextSize.Large);
        options.setFontType(FontType.NotoSans);
        options.setLayout(LayoutType.Calendar, Layout.List);
        options.setNotesSortInfo(SortInfo.Alphabet);
        options.setShopFlag(Shop.Color);
        // Before the pause, a fresh load still reads the old theme, which shows the setters alone
        // have not written the preferences.
        assertFalse(load().getTheme() == Theme.Dark);

        // Leaving the screen writes the settings back.
        controller.pause();

        // This load happens after the pause, so it reads what the settings screen wrote back.
        WeNoteOptions reloaded = load();
        assertEquals(Theme.Dark, reloaded.getTheme());
        assertEquals(TextSize.Large, reloaded.getTextSize());
        assertEquals(FontType.NotoSans, reloaded.getFontType());
        assertEquals(Layout.List, reloaded.getLayout(LayoutType.Calendar));
        // Only the Calendar layout was changed, so All still loads its Grid value; setting one
        // layout type does not spill into another.
        assertEquals(Layout.Grid, reloaded.getLayout(LayoutType.All));
        assertEquals(SortInfo.Alphabet, reloaded.getNotesSortInfo());
        assertTrue(reloaded.getShopFlag(Shop.Color));
        // Only the Color shop flag was set, so the Theme flag still loads as false.
        assertFalse(reloaded.getShopFlag(Shop.Theme));
    }
}
