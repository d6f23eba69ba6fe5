/*
 * One row for an audio recording inside the note editor: a play/pause button, duration text, a
 * delete button and two progress bars. All colours come from the note's colour via host, with one
 * progress bar shown for light notes and the other for dark ones. Clicks are forwarded to the host
 * fragment. The public state methods switch the icon and start or stop the polling; during
 * playback a runnable per bar reposts itself every 250 ms and reads host.getRecordingPosition.
 */
package com.meltevia.wenote.recording;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.note.NoteEditFragment;
import com.meltevia.wenote.ui.ThemeHelper;

public class RecordingItemView extends FrameLayout {
    private final TextView durationText;
    private final ImageButton deleteButton;
    private final ImageButton playButton;
    private final LinearLayout container;
    private final Recording recording;
    private final ProgressBar lightProgress;
    private final ProgressBar darkProgress;

    private final NoteEditFragment host;

    /**
     * Tracks whether the pause icon is showing, so applyTheme can redraw the right icon after a
     * colour change.
     */
    private volatile boolean playing = false;

    private final LightProgressUpdater lightProgressUpdater =
            new LightProgressUpdater();
    private final DarkProgressUpdater darkProgressUpdater =
            new DarkProgressUpdater();

    /**
     * Reposts itself every 250 ms until removeCallbacks stops it; only the bar matching the note
     * colour is visible, but both keep updating.
     */
    private class LightProgressUpdater implements Runnable {
        @Override
        public void run() {
            lightProgress.setProgress(host.getRecordingPosition());
            lightProgress.postDelayed(lightProgressUpdater, 250);
        }
    }

    private class DarkProgressUpdater implements Runnable {
        @Override
        public void run() {
            darkProgress.setProgress(host.getRecordingPosition());
            darkProgress.postDelayed(darkProgressUpdater, 250);
        }
    }


    public RecordingItemView(NoteEditFragment host
            , Recording recording) {
        super(host.requireContext());
        // Runs before host is set, which works because it only reads the app instance and options;
        // applyTheme comes last because it needs host and every view.
        loadThemeResources();
        inflate(getContext(), R.layout.recording_item_section, this);
        this.host = host;
        container = findViewById(R.id.linear_layout);
        playButton = findViewById(R.id.play_image_button);
        lightProgress = findViewById(R.id.progress_bar_light);
        darkProgress = findViewById(R.id.progress_bar_dark);
        durationText = findViewById(R.id.text_view);
        deleteButton = findViewById(R.id.delete_image_button);
        this.recording = recording;

        AppUtils.setTypeface(durationText, AppUtils.roboto);
        durationText.setText(RecordingUtils.formatDuration(recording.getLength()));

        // The lambdas pass this row's recording so the host knows which one to play, pause or
        // remove.
        playButton.setOnClickListener(v -> host.playOrPauseRecording(recording));
        deleteButton.setOnClickListener(v -> host.removeRecording(recording));
        applyTheme();
    }


    /**
     * Colour of the note being edited, read from host on each call; it selects every icon and
     * background and decides which bar is visible.
     */
    private int getColorForOptimized() {
        return host.getNote().getPlainNote().getColor();
    }

    /**
     * Background resources for playButton and deleteButton, resolved once per view from the fixed
     * Brown and Dark themes.
     */
    private int darkBackgroundRes;
    private int lightBackgroundRes;
    private Drawable pauseDrawable;

    private void loadThemeResources() {
        Resources resources = WeNoteApplication.getInstance().getResources();
        // Three themes are used: the user's current one for the accent tint, plus fixed Brown and
        // Dark themes whose actionBarItemBackground serves light and dark notes.
        ContextThemeWrapper mainTheme = new ContextThemeWrapper(WeNoteApplication.getInstance()
                , ThemeHelper.resolveThemeStyle(ThemeType.Main
                , WeNoteOptions.INSTANCE.getTheme()));
        ContextThemeWrapper brownTheme = new ContextThemeWrapper(WeNoteApplication.getInstance()
                , ThemeHelper.resolveThemeStyle(ThemeType.Main, Theme.Brown));
        ContextThemeWrapper darkTheme = new ContextThemeWrapper(WeNoteApplication.getInstance()
                , ThemeHelper.resolveThemeStyle(ThemeType.Main, Theme.Dark));

        {
            TypedValue value = new TypedValue();
            brownTheme.getTheme()
                    .resolveAttribute(android.R.attr.actionBarItemBackground, value, true);
            lightBackgroundRes = value.resourceId;
        }
        {
            TypedValue value = new TypedValue();
            darkTheme.getTheme()
                    .resolveAttribute(android.R.attr.actionBarItemBackground, value, true);
            darkBackgroundRes = value.resourceId;
        }

        {
            pauseDrawable = resources.getDrawable(R.drawable.baseline_pause_circle_filled_white_24);
            TypedValue typedValue = new TypedValue();
            mainTheme.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            int color = typedValue.data;
            // Tints the pause icon with the current theme's accent colour.
            DrawableCompat.setTint(pauseDrawable, color);
        }
    }

    private int getBackgroundForColor(int color) {
        if (ThemeHelper.isLightColor(color)) {
            return lightBackgroundRes;
        } else {
            return darkBackgroundRes;
        }
    }


    /**
     * Resets both bars to 0, unlike showFinished, which fills them, and showPaused, which leaves
     * them where they stopped.
     */
    public void stopPlayback() {
        playing = false;
        playButton.setImageResource(ThemeHelper.getPlayIcon(getColorForOptimized()));
        lightProgress.removeCallbacks(lightProgressUpdater);
        darkProgress.removeCallbacks(darkProgressUpdater);
        lightProgress.setProgress(0);
        darkProgress.setProgress(0);
    }

    /**
     * Re-reads the note colour from host on each call, so calling it after a colour change
     * restyles every part, including which progress bar is shown.
     */
    public void applyTheme() {
        int color = getColorForOptimized();

        container.setBackgroundResource(ThemeHelper.getRecordingBackground(color));

        if (playing) {
            playButton.setImageDrawable(pauseDrawable);
        } else {
            playButton.setImageResource(ThemeHelper.getPlayIcon(color));
        }

        playButton.setBackgroundResource(getBackgroundForColor(color));
        durationText.setTextColor(ThemeHelper.getPrimaryTextColor(color));

        deleteButton.setImageResource(ThemeHelper.getCloseIcon(color));
        deleteButton.setBackgroundResource(getBackgroundForColor(color));

        if (ThemeHelper.isLightColor(color)) {
            lightProgress.setVisibility(VISIBLE);
            darkProgress.setVisibility(GONE);
        } else {
            lightProgress.setVisibility(GONE);
            darkProgress.setVisibility(VISIBLE);
        }
    }

    public Recording getRecording() {
        return recording;
    }

    public void setDeleteImageButtonVisibility(int visibility) {
        deleteButton.setVisibility(visibility);
    }

    /**
     * Fills both bars to their max; for example, with max 5000 a full bar stays shown after
     * playback ends.
     */
    public void showFinished() {
        playing = false;
        playButton.setImageResource(ThemeHelper.getPlayIcon(getColorForOptimized()));
        lightProgress.removeCallbacks(lightProgressUpdater);
        darkProgress.removeCallbacks(darkProgressUpdater);
        lightProgress.setProgress(lightProgress.getMax());
        darkProgress.setProgress(darkProgress.getMax());
    }

    public boolean isPlaying() {
        return playing;
    }

    public void showPaused() {
        playing = false;
        lightProgress.removeCallbacks(lightProgressUpdater);
        darkProgress.removeCallbacks(darkProgressUpdater);
        playButton.setImageResource(ThemeHelper.getPlayIcon(getColorForOptimized()));
    }

    /**
     * Only swaps the icon; unlike startPlayback, it neither sets max nor starts the polling loops.
     */
    public void showPlaying() {
        playing = true;
        playButton.setImageDrawable(pauseDrawable);
    }


    public void startPlayback() {
        // Max comes from host.getRecordingDuration and progress from host.getRecordingPosition, so
        // the two must share a unit.
        int endTime = host.getRecordingDuration();
        playing = true;
        playButton.setImageDrawable(pauseDrawable);
        lightProgress.setMax(endTime);
        darkProgress.setMax(endTime);
        // Removing pending callbacks first keeps one loop per bar; posting again without this
        // would run two loops and double the update rate.
        lightProgress.removeCallbacks(lightProgressUpdater);
        darkProgress.removeCallbacks(darkProgressUpdater);
        lightProgress.post(lightProgressUpdater);
        darkProgress.post(darkProgressUpdater);
    }

}
