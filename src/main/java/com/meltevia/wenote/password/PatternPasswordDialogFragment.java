/*
 * Shows a pattern-lock dialog that accepts either the correct pattern or a fingerprint, then
 * reports the note and request code to a listener. Arguments from newInstance set the password,
 * prompt, note and whether the fragment sits inside an activity. onCreate reads them, onCreateView
 * wires PatternCheckListener, and onStart and onStop start and stop fingerprint listening. Both
 * success paths meet in onPatternSuccess, and the success flag, kept across recreation, lets
 * onDismiss tell a cancel from a success.
 */
package com.meltevia.wenote.password;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.fingerprint.FingerprintHelper;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;

import java.util.List;

public class PatternPasswordDialogFragment extends DialogFragment {
    /**
     * Package-private so PatternCheckListener can compare the drawn pattern against its plain
     * value.
     */
    Password password;
    private String message;
    /**
     * When true, results go to the hosting activity instead of the target fragment and the dialog
     * stays open.
     */
    private boolean showAsActivity;

    private Note note;
    /**
     * Set in onAttach; onDismiss checks it to skip cancel callbacks during configuration changes.
     */
    private Activity activity;

    private TextView messageView;
    /**
     * Package-private so PatternCheckListener can switch its view mode.
     */
    PatternLockView patternLockView;
    private ImageView fingerprintImage;

    private int alertColor;
    private int successColor;

    private FingerprintHelper fingerprintHelper;

    /**
     * Set by onPatternSuccess and saved in instance state; while it is true, a dismissal is not
     * reported as a cancel.
     */
    private boolean success = false;
    private final FingerprintSuccessListener successListener = new FingerprintSuccessListener();

    /**
     * Runs on every onStart, so each start gets a new helper bound to the current fingerprint
     * image view.
     */
    private void initFingerprint() {
        fingerprintHelper = FingerprintHelper.create(fingerprintImage,
                successListener, successColor, alertColor);
    }

    private void setupPatternLock() {
        patternLockView.setTactileFeedbackEnabled(false);
        patternLockView.addPatternLockListener(new PatternCheckListener(this));
    }

    /**
     * Called from onCreate, so the fragment must already be attached to an activity. The same
     * TypedValue is reused for both lookups, and its data is read as a color each time.
     */
    private void loadThemeColors() {
        Activity context = getActivity();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.alertTextViewColor, typedValue, true);
        alertColor = typedValue.data;

        theme.resolveAttribute(R.attr.successTextViewColor, typedValue, true);
        successColor = typedValue.data;
    }

    /**
     * Called both by PatternCheckListener and by fingerprint authentication. It sets success first
     * so the dismiss that follows does not also send onPasswordCancelled.
     */
    final void onPatternSuccess() {
        success = true;
        // In activity mode only the activity is told, and the dialog is not dismissed here.
        if (showAsActivity) {
            FragmentActivity p = getActivity();
            if (p instanceof InputPasswordListener) {
                ((InputPasswordListener) p).onPasswordResult(
                        getTargetRequestCode(),
                        note
                );
            }
        } else {
            // dismiss throws IllegalStateException once the fragment's state has been saved. The
            // error is logged and the target fragment is still notified.
            try {
                dismiss();
            } catch (IllegalStateException e) {
                Log.e("InputPasswordPatternDialogFragment", "", e);
                AppUtils.logEvent("InputPasswordPatternDialogFragment", "success", "fatal");
            }

            Fragment fragment = getTargetFragment();
            if (fragment instanceof InputPasswordListener) {
                ((InputPasswordListener) fragment).onPasswordResult(
                        getTargetRequestCode(),
                        note
                );
            }
        }
    }

    /**
     * Sends fingerprint authentication down the same success path as a correct pattern.
     */
    private class FingerprintSuccessListener implements FingerprintHelper.FingerprintCallback {
        @Override
        public void onAuthenticated() {
            onPatternSuccess();
        }
    }

    @Override
    public void onStop() {
        // Stops the helper created by the matching onStart.
        super.onStop();
        fingerprintHelper.stopListening();
    }

    @Override
    public void onStart() {
        super.onStart();
        initFingerprint();
        fingerprintHelper.startListening();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SUCCESS_KEY", success);
    }

    /**
     * Sends onPasswordCancelled to the target fragment only when no success occurred and the
     * activity is not being recreated; a null activity still counts as a real cancel. In activity
     * mode the activity is not notified here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!success) {
            Fragment fragment = getTargetFragment();
            if (fragment instanceof InputPasswordListener) {
                if (activity == null || !activity.isChangingConfigurations()) {
                    ((InputPasswordListener) fragment).onPasswordCancelled();
                }
            }
        }
        super.onDismiss(dialog);
    }

    /**
     * Concatenates dot ids with no separator, so ids 0, 4 and 8 give "048". The result must match
     * the format of the stored pattern value.
     */
    static String dotsToString(List<PatternLockView.Dot> dots) {
        StringBuilder s = new StringBuilder();
        for (PatternLockView.Dot dot : dots) {
            s.append(Integer.toString(dot.getId()));
        }

        return s.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadThemeColors();

        // Restores success from saved state, so a recreated dialog that already succeeded stays
        // marked as succeeded.
        if (savedInstanceState != null) {
            success = savedInstanceState.getBoolean("SUCCESS_KEY");
        }

        Bundle args = getArguments();
        this.password = args.getParcelable("INTENT_EXTRA_PASSWORD");
        this.message = args.getString("INTENT_EXTRA_MESSAGE");
        this.note = args.getParcelable("INTENT_EXTRA_NOTE");
        this.showAsActivity = args.getBoolean("INTENT_EXTRA_AS_ACTIVITY_FRAGMENT");
        setStyle(STYLE_NO_TITLE, 0);

        // Fails fast if a non-pattern password was passed in.
        AppUtils.requireTrue(password.getType() == Password.Type.Pattern);
    }

    public static PatternPasswordDialogFragment newInstance(Password password, String message, Note note, boolean showAsActivity) {
        PatternPasswordDialogFragment frag = new PatternPasswordDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("INTENT_EXTRA_PASSWORD", password);
        args.putString("INTENT_EXTRA_MESSAGE", message);
        args.putParcelable("INTENT_EXTRA_NOTE", note);
        args.putBoolean("INTENT_EXTRA_AS_ACTIVITY_FRAGMENT", showAsActivity);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.input_password_pattern_dialog_fragment, container, false);

        // In activity mode the view fills its parent and, if the root is a LinearLayout, centers
        // its children.
        if (showAsActivity) {
            view.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            if (view instanceof LinearLayout) {
                ((LinearLayout) view).setGravity(Gravity.CENTER);
            }
        }

        messageView = view.findViewById(R.id.message_text_view);
        patternLockView = view.findViewById(R.id.pattern_lock_view);
        fingerprintImage = view.findViewById(R.id.fingerprint_image_view);

        // A null prompt, as dialogMessage returns for Edit, hides the message line.
        if (message == null) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
            AppUtils.setTypeface(messageView, AppUtils.robotoLight);
        }

        // Needs patternLockView, which is assigned just above.
        setupPatternLock();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context is not an Activity.
        this.activity = (Activity) context;
    }
}
