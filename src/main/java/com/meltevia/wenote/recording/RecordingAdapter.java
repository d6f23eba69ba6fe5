/*
 * Binds the recordings a RecordingAdapterCallbacks object supplies into one section of a sectioned
 * RecyclerView: a padding header, one row per recording, then a padding footer. Each row's
 * background, icons, text colour and which of its two progress bars is visible come from the
 * note's colour. The play or pause icon and the progress come from the callback's RecordingInfo.
 * When the bound row holds the playing recording, its bars are stored in fields, and two shared
 * runnables refresh them every 250 ms until the callback reports playback has stopped. Row clicks
 * become an index within the section and go back to the callback.
 */
package com.meltevia.wenote.recording;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.List;

public class RecordingAdapter extends StatelessSection {
    private final RecordingAdapterCallbacks callback;

    /**
     * Resource ids of actionBarItemBackground as resolved in the Brown and Dark themes;
     * getItemBackgroundRes picks one per row by whether the note colour is light.
     */
    private int lightItemBackgroundRes;
    private int darkItemBackgroundRes;
    /**
     * One drawable instance, tinted with the chosen theme's accent, shared by every row whose
     * recording is playing and not paused.
     */
    private Drawable pauseIcon;

    /**
     * Shared single instances, so removeCallbacks during a bind can find a pending tick. The
     * DarkProgressRunnable instance here refreshes lightProgressBar, and the LightProgressRunnable
     * instance refreshes darkProgressBar.
     */
    private final DarkProgressRunnable lightProgressRunnable = new DarkProgressRunnable();
    private final LightProgressRunnable darkProgressRunnable = new LightProgressRunnable();
    /**
     * Bars of the row most recently bound as playing; the runnables read these fields at run time,
     * so after a rebind the ticks follow the newest row.
     */
    private ProgressBar lightProgressBar;
    private ProgressBar darkProgressBar;

    public RecordingAdapter(RecordingAdapterCallbacks callback) {
        super(createSectionConfig());

        this.callback = callback;
        loadThemeResources();
    }

    /**
     * Header and footer share one padding layout; their heights differ only because the two
     * padding view holders set 8 dp and 16 dp.
     */
    private static SectionParameters createSectionConfig() {
        SectionParameters.Builder builder = SectionParameters.builder();

        builder.itemResourceId(R.layout.recording_item_section);
        builder.headerResourceId(R.layout.padding_item_section);
        builder.footerResourceId(R.layout.padding_item_section);

        return builder.build();
    }

    /**
     * Read on every bind rather than cached, so a changed note colour shows when rows are next
     * rebound.
     */
    private int getNoteColor() {
        return callback.getNote().getPlainNote().getColor();
    }

    /**
     * Resolves themed values once, at construction. The Brown and Dark wrappers supply the light
     * and dark row backgrounds, and the user's chosen theme supplies the pause tint. The
     * TypedValue is reused: each resolveAttribute call overwrites it before the matching field is
     * read.
     */
    private void loadThemeResources() {
        Resources res = WeNoteApplication.instance().getResources();

        ContextThemeWrapper appContext = new ContextThemeWrapper(WeNoteApplication.instance(), ThemeHelper.resolveThemeStyle(ThemeType.Main, WeNoteOptions.INSTANCE.getTheme()));
        ContextThemeWrapper lightContext = new ContextThemeWrapper(WeNoteApplication.instance(), ThemeHelper.resolveThemeStyle(ThemeType.Main, Theme.Brown));
        ContextThemeWrapper darkContext = new ContextThemeWrapper(WeNoteApplication.instance(), ThemeHelper.resolveThemeStyle(ThemeType.Main, Theme.Dark));

        TypedValue value = new TypedValue();
        lightContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, value, true);
        lightItemBackgroundRes = value.resourceId;

        darkContext.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, value, true);
        darkItemBackgroundRes = value.resourceId;

        pauseIcon = res.getDrawable(R.drawable.baseline_pause_circle_filled_white_24);
        appContext.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        // With resolveRefs true, value.data holds the resolved colour int of colorAccent.
        DrawableCompat.setTint(pauseIcon, value.data);
    }

    /**
     * Not cached, so the item count and the bound rows always follow the callback's current list.
     */
    public List<Recording> getRecordings() {
        return callback.getRecordings();
    }

    @Override
    public int getContentItemsTotal() {
        return getRecordings().size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int sectionIndex) {
        Recording recording = getRecordings().get(sectionIndex);
        RecordingAdapter.RecordingViewHolder vh = (RecordingViewHolder) holder;

        RecordingInfo info = callback.getRecordingInfo();

        // Drops a pending tick of the shared runnables before rebinding, so binding a playing row
        // again does not start a second 250 ms loop.
        vh.lightProgress.removeCallbacks(lightProgressRunnable);
        vh.darkProgress.removeCallbacks(darkProgressRunnable);

        // The runnables read the recording back from this tag to ask whether it is still playing.
        vh.lightProgress.setTag(recording);
        vh.darkProgress.setTag(recording);

        if (recording.equals(info.getRecording())) {
            int max = info.getMax();
            // Progress is copied only when the info reports a positive max; otherwise both bars
            // show 0.
            if (max > 0) {
                boolean isPlaying = callback.isPlaying(recording);

                vh.lightProgress.setMax(max);
                vh.lightProgress.setProgress(info.getProgress());
                vh.darkProgress.setMax(max);
                vh.darkProgress.setProgress(info.getProgress());
                // A paused recording keeps its static progress; only a playing one starts the
                // loop, whose first tick comes 250 ms later.
                if (isPlaying) {
                    lightProgressBar = vh.lightProgress;
                    darkProgressBar = vh.darkProgress;

                    vh.lightProgress.postDelayed(lightProgressRunnable, 250);
                    vh.darkProgress.postDelayed(darkProgressRunnable, 250);
                }
            } else {
                vh.lightProgress.setProgress(0);
                vh.darkProgress.setProgress(0);
            }
        } else {
            vh.lightProgress.setProgress(0);
            vh.darkProgress.setProgress(0);

            // Only the recording held by the player shows its play state.
            info = null;
        }

        // A null info makes bindThemeAndState show the plain play icon.
        bindThemeAndState(vh, info);

        // Milliseconds truncated to whole seconds, for example 65900 becomes 1:05.
        vh.durationText.setText(RecordingUtils.formatDuration(recording.getLength()));
        // INVISIBLE hides the button but keeps its space in the layout.
        if (callback.isLightTheme()) {
            vh.deleteButton.setVisibility(View.INVISIBLE);
        } else {
            vh.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View itemView) {
        return new TopPaddingViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View itemView) {
        return new BottomPaddingViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View itemView) {
        return new RecordingViewHolder(itemView);
    }

    /**
     * Applies every part of a row that depends on the note colour. The shared pauseIcon is shown
     * only for a non-null info that is not paused.
     */
    private void bindThemeAndState(RecordingAdapter.RecordingViewHolder vh, RecordingInfo info) {
        int noteColor = getNoteColor();

        vh.container.setBackgroundResource(ThemeHelper.getRecordingBackground(noteColor));

        if (info == null) {
            vh.playButton.setImageResource(ThemeHelper.getPlayIcon(noteColor));
        } else {
            if (info.isPause()) {
                vh.playButton.setImageResource(ThemeHelper.getPlayIcon(noteColor));
            } else {
                vh.playButton.setImageDrawable(pauseIcon);
            }
        }
        vh.playButton.setBackgroundResource(getItemBackgroundRes(noteColor));

        vh.durationText.setTextColor(ThemeHelper.getPrimaryTextColor(noteColor));

        vh.deleteButton.setImageResource(ThemeHelper.getCloseIcon(noteColor));
        vh.deleteButton.setBackgroundResource(getItemBackgroundRes(noteColor));

        // Exactly one bar is visible, but both receive progress, so switching colours needs no
        // resync.
        if (ThemeHelper.isLightColor(noteColor)) {
            vh.lightProgress.setVisibility(View.VISIBLE);
            vh.darkProgress.setVisibility(View.GONE);
        } else {
            vh.lightProgress.setVisibility(View.GONE);
            vh.darkProgress.setVisibility(View.VISIBLE);
        }
    }

    private int getItemBackgroundRes(int noteColor) {
        if (ThemeHelper.isLightColor(noteColor)) {
            return lightItemBackgroundRes;
        }

        return darkItemBackgroundRes;
    }

    /**
     * Changes the inflated view's layout params in place, then reassigns them so the 16 dp height
     * is applied; the view must already carry layout params.
     */
    private static class TopPaddingViewHolder extends RecyclerView.ViewHolder {
        public TopPaddingViewHolder(View itemView) {
            super(itemView);

            itemView.getLayoutParams().height = AppUtils.dpToPixels(16.0f);
            itemView.setLayoutParams(itemView.getLayoutParams());
        }
    }

    /**
     * Same as TopPaddingViewHolder, with an 8 dp height.
     */
    private static class BottomPaddingViewHolder extends RecyclerView.ViewHolder {
        public BottomPaddingViewHolder(View itemView) {
            super(itemView);

            itemView.getLayoutParams().height = AppUtils.dpToPixels(8.0f);
            itemView.setLayoutParams(itemView.getLayoutParams());
        }
    }

    /**
     * Inner rather than static, so its click listeners can reach callback.
     */
    private class RecordingViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout container;
        public final ImageButton playButton;
        public final ProgressBar lightProgress;
        public final ProgressBar darkProgress;
        public final TextView durationText;
        public final ImageButton deleteButton;

        public RecordingViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.linear_layout);
            playButton = itemView.findViewById(R.id.play_image_button);
            lightProgress = itemView.findViewById(R.id.progress_bar_light);
            darkProgress = itemView.findViewById(R.id.progress_bar_dark);
            durationText = itemView.findViewById(R.id.text_view);
            deleteButton = itemView.findViewById(R.id.delete_image_button);

            AppUtils.setTypeface(durationText, AppUtils.roboto);

            // The index is looked up when the click happens, not captured at bind time, because
            // rows can move or be removed after binding.
            playButton.setOnClickListener((View v) -> {
                int sectionIndex = getSectionIndex();
                if (sectionIndex < 0) {
                    return;
                }
                callback.playRecording(sectionIndex);
            });

            deleteButton.setOnClickListener((View v) -> {
                int sectionIndex = getSectionIndex();
                if (sectionIndex < 0) {
                    return;
                }
                callback.deleteRecording(sectionIndex);
            });
        }

        /**
         * Returns -1 when RecyclerView knows no adapter position for the view (NO_POSITION), and
         * both listeners then ignore the click. Otherwise the sectioned adapter turns the adapter
         * position into a position inside this section.
         */
        private int getSectionIndex() {
            int itemPosition = callback.getRecyclerView().getChildAdapterPosition(itemView);
            if (itemPosition < 0) {
                return -1;
            }

            return callback.getSectionIndexer().getPositionInSection(itemPosition);
        }
    }

    /**
     * Each tick reads the recording from lightProgressBar's tag. While the callback says it is
     * playing, the tick copies the current progress and reposts itself after 250 ms, and once
     * playback stops it does not post again. lightProgressBar must be set before the first post.
     */
    private class DarkProgressRunnable implements Runnable {
        @Override
        public void run() {
            Recording recording = (Recording) lightProgressBar.getTag();
            if (callback.isPlaying(recording)) {
                lightProgressBar.setProgress(callback.getRecordingInfo().getProgress());
                lightProgressBar.postDelayed(lightProgressRunnable, 250);
            }
        }
    }

    /**
     * Mirror of the runnable above, driving darkProgressBar.
     */
    private class LightProgressRunnable implements Runnable {
        @Override
        public void run() {
            Recording recording = (Recording) darkProgressBar.getTag();
            if (callback.isPlaying(recording)) {
                darkProgressBar.setProgress(callback.getRecordingInfo().getProgress());
                darkProgressBar.postDelayed(darkProgressRunnable, 250);
            }
        }
    }
}
