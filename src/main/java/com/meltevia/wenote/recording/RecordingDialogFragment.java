/*
 * Shows a microphone dialog that plays a start sound, then records from the microphone into
 * RecordingUtils.getMicFilePath() for at most two minutes. While recording, it shows an
 * elapsed-time label and a ripple fed with the recorder's amplitude. The fragment is retained, so
 * the recorder, startTime and the recording flag survive configuration changes, and createView
 * uses the flag to either resume the display or begin with the start sound. Cancel, dismiss, the
 * time limit, tapping the red icon and a non-configuration stop all reach stopRecording, which
 * stops the recorder, tells the target fragment and plays the done sound.
 */
package com.meltevia.wenote.recording;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;

import java.io.IOException;

public class RecordingDialogFragment extends DialogFragment implements AmplitudeSource {
    /**
     * One shared instance, so stopTimer's removeCallbacks can cancel the pending tick.
     */
    private final TimerRunnable timerRunnable = new TimerRunnable();

    private ImageView imageView;
    private RippleBackground rippleBackground;
    private TextView timerTextView;

    private int micBorderIconRes;
    private int micRedIconRes;

    /**
     * Wall-clock start in milliseconds; the instance is retained, so a resumed view continues
     * counting from it.
     */
    private long startTime = 0L;
    private volatile boolean timerRunning = false;

    /**
     * True from start-sound completion until stopRecording ends. It keeps the recorder from
     * starting twice and lets teardown run once.
     */
    private volatile boolean recording = false;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;

    public static RecordingDialogFragment newInstance() {
        return new RecordingDialogFragment();
    }

    /**
     * Needs an attached context, which is why it runs from onCreate.
     */
    private void resolveIconResources() {
        Context context = requireContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.micRedIcon, typedValue, true);
        micRedIconRes = typedValue.resourceId;

        theme.resolveAttribute(R.attr.micBorderIcon, typedValue, true);
        micBorderIconRes = typedValue.resourceId;
    }

    /**
     * Scans the device's encoders for one handling audio/mp4a-latm whose profile levels include a
     * listed HE-AAC profile, returning true on the first match. Below API 16 it returns false
     * without scanning.
     */
    private boolean isHeAacSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; ++i) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }

                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (!type.equalsIgnoreCase("audio/mp4a-latm")) {
                        continue;
                    }

                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType("audio/mp4a-latm");
                    for (MediaCodecInfo.CodecProfileLevel level : caps.profileLevels) {
                        int p = level.profile;
                        // HE-AAC
                        if (p == 5 || p == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private void showRecordingState() {
        imageView.setImageResource(micRedIconRes);
        // Tapping the red icon dismisses the dialog, and onDismiss then stops recording.
        imageView.setOnClickListener(view -> dismiss());
        rippleBackground.startRipple(this);
    }

    /**
     * Mono, 8000 Hz and 32000 bit/s. The output format is set before the encoder, which
     * MediaRecorder requires before prepare.
     */
    private void startRecorder() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioChannels(1);
        mediaRecorder.setAudioSamplingRate(8000);
        mediaRecorder.setAudioEncodingBitRate(32000);
        // 2 minutes
        mediaRecorder.setMaxDuration(120000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (isHeAacSupported()) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                AppUtils.logEvent("startMediaRecorder", "setAudioEncoder", "HE_AAC");
            } else {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                AppUtils.logEvent("startMediaRecorder", "setAudioEncoder", "AAC");
            }
        } else {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            AppUtils.logEvent("startMediaRecorder", "setAudioEncoder", "AAC");
        }

        mediaRecorder.setOutputFile(RecordingUtils.getMicFilePath());
        // Reaching the two-minute limit dismisses the dialog, so teardown goes through onDismiss
        // like any other close.
        mediaRecorder.setOnInfoListener((MediaRecorder mr, int what, int extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                dismiss();
            }
        });

        // A failed prepare or start only shows a toast and logs. The recorder object is kept, and
        // stopRecorder later catches stop's exception and releases it.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | IllegalStateException e) {
            AppUtils.showShortToastRes(R.string.recording_failed);
            Log.e(RecordingDialogFragment.class.getSimpleName(), "", e);
            AppUtils.logEvent(RecordingDialogFragment.class.getSimpleName(), "startMediaRecorder", "fatal");
        }
    }

    private void playStartSound() {
        // Releases any earlier player first, so at most one start sound is held.
        releasePlayer();
        mediaPlayer = MediaPlayer.create(requireContext(), R.raw.cortana_start);

        mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> onStartSoundFinished());
        mediaPlayer.start();
    }

    /**
     * Starts the recorder before the ripple, because the ripple pulls amplitude from mediaRecorder
     * through getAmplitude.
     */
    private void onStartSoundFinished() {
        if (recording) {
            return;
        }

        startRecorder();
        startTimer(true);
        showRecordingState();

        recording = true;
    }

    private void showIdleState() {
        rippleBackground.stopRipple();
        imageView.setImageResource(micBorderIconRes);
    }

    /**
     * Nulls the field after release, so repeated calls do nothing.
     */
    private void releasePlayer() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void stopRecorder() {
        if (mediaRecorder == null) {
            return;
        }

        // stop() throws a RuntimeException when no valid audio was captured, for example when
        // stopped right after starting. The finally block still releases the recorder.
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(RecordingDialogFragment.class.getSimpleName(), "", e);
        } finally {
            mediaRecorder.release();
        }
        mediaRecorder = null;
    }

    /**
     * Teardown runs only while recording is true and the flag is cleared at the end, so onCancel
     * followed by onDismiss stops things once. The callback fires after stopRecorder() finalises
     * the file.
     */
    private void stopRecording() {
        if (recording) {
            showIdleState();
            stopTimer();
            stopRecorder();

            // The target fragment is told only if it implements RecordingCallback.
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof RecordingCallback) {
                ((RecordingCallback) targetFragment).onRecordingStopped();
            }

            // Uses the application context because the fragment is closing. The done sound's
            // player releases itself on completion, apart from mediaPlayer.
            playDoneSound(WeNoteApplication.instance());
        }
        // Runs even when not recording, so a start sound still playing is stopped and released as
        // well.
        releasePlayer();

        recording = false;
    }

    private void stopTimer() {
        // Clearing the flag also keeps a tick already running from reposting itself.
        timerRunning = false;
        timerTextView.removeCallbacks(timerRunnable);
    }

    @Override
    public void onDestroyView() {
        // Keep a retained dialog from being dismissed when its view is destroyed.
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A real stop ends recording through dismiss. During a configuration change, the recorder
        // keeps running and only the timer and ripple pause until createView restarts them.
        if (!requireActivity().isChangingConfigurations()) {
            dismiss();
        } else {
            // Configuration change: only pause the timer and the ripple.
            stopTimer();
            showIdleState();
        }
    }

    @Override
    public int getAmplitude() {
        // Called by the ripple only after startRecorder has created the recorder.
        return mediaRecorder.getMaxAmplitude();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ret = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before content is set, so it runs here on the fresh dialog.
        ret.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return ret;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        stopRecording();
        dismiss();

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stopRecording();

        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the recorder, the player, startTime and the flag across
        // configuration changes.
        setRetainInstance(true);
        resolveIconResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.recording_dialog_fragment, container, false);

        timerTextView = view.findViewById(R.id.timer_text_view);
        rippleBackground = view.findViewById(R.id.ripple_background);
        imageView = view.findViewById(R.id.image_view);

        AppUtils.setTypeface(timerTextView, AppUtils.robotoMono);
        // After recreation during recording, the timer resumes from the stored startTime instead
        // of restarting.
        if (recording) {
            imageView.setImageResource(micRedIconRes);
            startTimer(false);
            showRecordingState();
        } else {
            imageView.setImageResource(micBorderIconRes);
            playStartSound();
        }

        return view;
    }

    private static String formatElapsed(long now, long startTime) {
        // For example, a 75300 ms difference is shown as 1:15.
        return RecordingUtils.formatDuration(now - startTime);
    }

    private void startTimer(boolean fromStart) {
        if (fromStart) {
            // Resuming passes false, so the original start time is kept.
            startTime = System.currentTimeMillis();
        }
        timerRunning = true;
        // post runs the first tick at once, so the label updates without waiting a second.
        timerTextView.post(timerRunnable);
    }

    private static void playDoneSound(Context context) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.cortana_done);

        mediaPlayer.setOnCompletionListener((MediaPlayer mp) -> {
            mp.stop();
            mp.release();
        });
        mediaPlayer.start();
    }

    /**
     * The text is derived from the clock rather than from counted ticks, so late ticks cause no
     * drift. It is written before the flag check, so the last tick still shows the final value.
     */
    private class TimerRunnable implements Runnable {
        @Override
        public void run() {
            timerTextView.setText(formatElapsed(System.currentTimeMillis(), startTime));
            if (timerRunning) {
                timerTextView.postDelayed(this, 1000);
            }
        }
    }
}
