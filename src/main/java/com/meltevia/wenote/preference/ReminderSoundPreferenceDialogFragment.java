/*
 * Lets the user pick a reminder sound from app-bundled raw sounds followed by the device's
 * notification sounds, previewing each tap. onCreate fills the ListPreference's entries before the
 * base class sets up, then restores or derives selectedIndex. onPrepareDialogBuilder swaps in
 * RingtonePreviewListener, which updates selectedIndex and previewRingtone on this fragment. When
 * the dialog closes, any preview stops; on OK the chosen URI string is validated, offered to the
 * change listener, saved, and turned into a summary by getRingtoneTitle.
 */
package com.meltevia.wenote.preference;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.reminder.ReminderUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ReminderSoundPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {
    private static final String SAVE_STATE_KEY = "SAVE_STATE_KEY";

    /**
     * Index into the preference's entry values; package-private so RingtonePreviewListener can
     * update it on each tap.
     */
    int selectedIndex;

    /**
     * Sound currently previewing, shared with RingtonePreviewListener so that a new tap, or
     * closing the dialog, can stop it.
     */
    Ringtone previewRingtone;

    public static ReminderSoundPreferenceDialogFragment newInstance(String key) {
        final Bundle args = new Bundle(1);
        args.putString("key", key);
        final ReminderSoundPreferenceDialogFragment fragment = new ReminderSoundPreferenceDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Matches the stored value against the bundled sounds first. For example, an empty stored
     * value gives a null uri, which equals the null URI getRawResourceUri returns for a blank
     * name, so that entry's title is returned. Otherwise it asks RingtoneManager and returns null
     * if no ringtone comes back.
     */
    public static String getRingtoneTitle() {
        Context context = WeNoteApplication.getInstance();
        String value = WeNoteOptions.getReminderSound();
        Uri uri = value.equals("") ? null : Uri.parse(value);
        Resources resources = context.getResources();
        String[] uriStrs = resources.getStringArray(R.array.extraRingtones);
        String[] titles = resources.getStringArray(R.array.extraRingtoneTitles);
        AppUtils.requireTrue(uriStrs.length == titles.length);
        for (int i = 0; i < uriStrs.length; i++) {
            Uri curUri = getRawResourceUri(context, uriStrs[i]);
            if (uri == null ? uri == curUri : uri.equals(curUri)) {
                return titles[i];
            }
        }
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        String title = ringtone == null ? null : ringtone.getTitle(context);
        return title;
    }

    final Uri getSelectedUri() {
        final ListPreference pref = (ListPreference) getPreference();
        String str = (String) pref.getEntryValues()[selectedIndex];
        // Blank strings, which populateEntries stores for null URIs, map back to null, meaning no
        // sound.
        if (AppUtils.isBlank(str)) {
            return null;
        }
        Uri uri = Uri.parse(str);
        return uri != null && uri.toString().length() > 0 ? uri : null;
    }


    private void populateEntries() {
        // LinkedHashMap keeps the bundled sounds first, in array order; system sounds follow
        // sorted by title because getRingtones uses a TreeMap. A system title equal to a bundled
        // one replaces that entry's URI but keeps its position.
        Map<String, Uri> ringtones = new LinkedHashMap<>();
        Resources resources = getResources();
        String[] uriStrs = resources.getStringArray(R.array.extraRingtones);
        String[] titles = resources.getStringArray(R.array.extraRingtoneTitles);
        AppUtils.requireTrue(uriStrs.length == titles.length);
        for (int i = 0; i < uriStrs.length; i++) {
            ringtones.put(titles[i], toResourceUri(uriStrs[i]));
        }

        ringtones.putAll(getRingtones(RingtoneManager.TYPE_NOTIFICATION));

        String[] entries = ringtones.keySet().toArray(new String[0]);
        Uri[] entryValues = ringtones.values().toArray(new Uri[0]);
        String[] entryValueStrings = new String[entryValues.length];
        for (int i = 0; i < entryValues.length; i++) {
            // A null URI, from a blank resource name, is stored as an empty string because entry
            // values are strings.
            entryValueStrings[i] = entryValues[i] == null ? "" : entryValues[i].toString();
        }

        ListPreference pref = (ListPreference) getPreference();
        pref.setEntries(entries);
        pref.setEntryValues(entryValueStrings);
    }

    private Map<String, Uri> getRingtones(int type) {
        RingtoneManager manager = new RingtoneManager(getActivity());
        manager.setType(type);
        Cursor cursor = manager.getCursor();
        Map<String ,Uri> ringtones = new TreeMap<>();
        while (cursor.moveToNext()) {
            ringtones.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
                    manager.getRingtoneUri(cursor.getPosition()));
        }
        return ringtones;
    }



    // initialize fields
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Entries must be on the preference before super.onCreate so the base class sees the full
        // list.
        populateEntries();
        super.onCreate(savedInstanceState);
        final ListPreference pref = (ListPreference) getPreference();
        if (savedInstanceState == null) {
            selectedIndex = pref.findIndexOfValue(pref.getValue());
            // findIndexOfValue gives -1 when the stored value isn't among the entries, so the
            // first entry is selected instead.
            if (selectedIndex < 0) selectedIndex = 0;
        } else {
            selectedIndex = savedInstanceState.getInt(SAVE_STATE_KEY, 0);
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_KEY, selectedIndex);
    }



    @Override
    public void onDialogClosed(final boolean positiveResult) {
        if (previewRingtone != null) {
            previewRingtone.stop();
        }
        final ListPreference pref = (ListPreference) getPreference();

        if (positiveResult && selectedIndex >= 0) {
            Uri ringtoneUri = getSelectedUri();
            String value = ringtoneUri != null ? ringtoneUri.toString() : "";
            // The value is saved only if ReminderUtils accepts it and no change listener vetoes
            // it.
            if (ReminderUtils.isValidRingtone(value) && pref.callChangeListener((Object) value)) {
                pref.setValue(value);
                pref.setSummary(getRingtoneTitle());
            }
        }
    }


    private Uri toResourceUri(String res) {
        return getRawResourceUri(getActivity(), res);
    }

    public static Uri getRawResourceUri(Context context, String name) {
        if (AppUtils.isBlank(name)) return null;
        int id = context.getResources()
                .getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier yields 0 for an unknown name, giving a URI ending in /0.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        final ListPreference pref = (ListPreference) getPreference();

        final RingtonePreviewListener listener
                = new RingtonePreviewListener(this, getActivity());
        // Replacing the single-choice items with the preview listener makes a tap only record and
        // preview the choice; the value is committed from OK in onDialogClosed.
        builder.setSingleChoiceItems(pref.getEntries(), selectedIndex, listener);
    }

}
