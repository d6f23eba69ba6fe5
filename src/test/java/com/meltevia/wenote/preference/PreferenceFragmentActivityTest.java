/*
 * Exercises the preference activity under Robolectric: a text size set in its list preference, a
 * theme pick that recreates the screen, a premium theme that opens the shop instead, and the
 * reminder sound entry that starts the system notification channel settings. Each test builds the
 * activity and fetches the preference fragment from the content container after idling the main
 * looper. It then checks the shared WeNoteOptions singleton, whose theme and text size restore
 * resets after every test so one test's choice does not carry into the next.
 */
package com.meltevia.wenote.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import com.meltevia.wenote.DefaultValues;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.billing.ShopDialogFragment;
import com.meltevia.wenote.ui.TextSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFragmentActivityTest {
    @After
    public void restore() {
        WeNoteOptions.INSTANCE.setTheme(DefaultValues.DEFAULT_THEME);
        WeNoteOptions.INSTANCE.setTextSize(TextSize.Medium);
    }

    /**
     * Idles the main looper first so pending fragment transactions are committed; calling it again
     * after a recreation returns the fragment now in the container rather than an earlier one.
     */
    private static PreferenceFragment fragmentOf(PreferenceFragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertNotNull(fragment);
        return (PreferenceFragment) fragment;
    }

    /**
     * Resolves the themeName attribute against the activity's current theme, following references,
     * so the test reads which theme style is really applied.
     */
    private static String themeName(PreferenceFragmentActivity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.themeName, value, true);
        return value.string.toString();
    }

    @Test
    public void textSizeChosenInTheListReachesTheOptions() {
        PreferenceFragmentActivity activity =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get();
        PreferenceFragment fragment = fragmentOf(activity);
        ListPreference textSize = fragment.findPreference("_TEXT_SIZE");
        // Expects Medium, the value restore puts back after each test.
        assertEquals("Medium", textSize.getValue());

        // Setting the value directly stands in for a user pick; WeNoteOptions must then hold the
        // matching enum, VeryLarge.
        textSize.setValue("VeryLarge");

        assertEquals(TextSize.VeryLarge, WeNoteOptions.INSTANCE.getTextSize());
        // The main screen is asked to rebuild itself.
        assertEquals(5, shadowOf(activity).getResultCode());
    }

    @Test
    public void pickedThemeIsAppliedToTheRecreatedScreen() {
        ActivityController<PreferenceFragmentActivity> controller =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup();
        // Brown is the theme in force before any pick; the premium test below expects it to stay
        // Brown.
        assertEquals(Theme.Brown.name(), themeName(controller.get()));

        // onThemeSelected is called straight on the fragment; after idling, the theme and the
        // summary are read again through controller.get() and a fresh fragmentOf.
        fragmentOf(controller.get()).onThemeSelected(Theme.Dark);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Theme.Dark, WeNoteOptions.INSTANCE.getTheme());
        assertEquals(Theme.Dark.name(), themeName(controller.get()));
        // The theme preference's summary must show the localized dark theme name.
        assertEquals(controller.get().getString(R.string.theme_dark),
                fragmentOf(controller.get()).findPreference("_THEME").getSummary().toString());
    }

    @Test
    public void lockedPremiumThemeOpensTheShopInstead() {
        PreferenceFragmentActivity activity =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get();

        // Green is picked without any purchase. The stored theme and the applied style must stay
        // Brown, and a ShopDialogFragment must be among the activity's fragments.
        fragmentOf(activity).onThemeSelected(Theme.Green);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Theme.Brown, WeNoteOptions.INSTANCE.getTheme());
        assertEquals(Theme.Brown.name(), themeName(activity));
        boolean shopShown = false;
        // Any fragment of the shop type counts; its tag is not checked.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            shopShown |= fragment instanceof ShopDialogFragment;
        }
        assertTrue(shopShown);
    }

    @Test
    public void reminderSoundOpensTheChannelSettings() {
        PreferenceFragmentActivity activity =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get();

        // No looper idle is done, so the intent must be started directly by the click.
        fragmentOf(activity).findPreference("REMINDER_SOUND").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
    }
}
