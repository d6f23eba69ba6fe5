/*
 * Collects a four-digit PIN from an on-screen keypad, or accepts a fingerprint, and reports a
 * match to a listener, either as a dialog or embedded in an activity. The digits are kept in
 * pinDigits, where '\0' marks an empty slot. bindKeypad attaches handlers to every Button, used
 * for digit entry, and every ImageButton, used for delete, in the layout. Each handler edits
 * pinDigits and redraws through updatePinDisplay, and digit entry then checks the result with
 * showConfirmResult. A full matching PIN or a fingerprint match runs onPinConfirmed, which flags
 * success and calls onPasswordResult; the flag is saved across recreation, so onDismiss reports
 * cancellation only when nothing was confirmed.
 */
package com.meltevia.wenote.password;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.fingerprint.FingerprintHelper;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;

import java.util.Arrays;

public class PinCodeDialogFragment extends DialogFragment {

    private static final String SUCCESS_KEY = "SUCCESS_KEY";
    private static final String INTENT_EXTRA_PASSWORD = "INTENT_EXTRA_PASSWORD";
    private static final String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";
    private static final String INTENT_EXTRA_NOTE = "INTENT_EXTRA_NOTE";
    private static final String INTENT_EXTRA_AS_ACTIVITY_FRAGMENT = "INTENT_EXTRA_AS_ACTIVITY_FRAGMENT";
    private boolean asActivityFragment;

    private int alertColor;
    private int successColor;
    /**
     * Used for the display while an entry is in progress; alert and success colors replace it once
     * all four slots are filled.
     */
    private int accentColor;

    private ImageView fingerprintImageView;
    private FingerprintHelper fingerprintHelper;
    private TextView messageTextView;
    private TextView pincodeDisplayTextView;
    private Activity activity;
    private Password password;
    private String message;
    private Note note;

    /**
     * Four entry slots; the default char '\0' means empty, and a slot holds a digit only after a
     * key press writes one.
     */
    private final char pinDigits[] = new char[4];

    /**
     * Set on confirmation and restored from saved state; onDismiss reads it to decide whether to
     * send a cancel.
     */
    private boolean success = false;

    private final AuthCallback listener = new AuthCallback();

    private class AuthCallback implements FingerprintHelper.FingerprintCallback {

        @Override
        public void onAuthenticated() {
            onPinConfirmed();
        }
    }

    /**
     * InProgress while any slot is empty; the other two states arise only when all four slots hold
     * digits.
     */
    enum ConfirmState {
        ConfirmSuccess, ConfirmFail, InProgress
    }

    /**
     * Acts only on a full PIN. A match turns the display the success color and confirms, while a
     * mismatch turns it the alert color and shakes it, leaving the wrong digits visible until the
     * next key press clears them.
     */
    private void showConfirmResult() {
        final ConfirmState confirmState = getPinState();
        if (confirmState == ConfirmState.InProgress) {
            return;
        }
        if (confirmState == ConfirmState.ConfirmSuccess) {
            pincodeDisplayTextView.setTextColor(successColor);
            onPinConfirmed();
        } else if (confirmState == ConfirmState.ConfirmFail) {
            pincodeDisplayTextView.setTextColor(alertColor);
            Animation shake_error = AnimationUtils.loadAnimation(getContext(), R.anim.shake_error);
            pincodeDisplayTextView.startAnimation(shake_error);
        }
    }

    /**
     * With slots {'1','2','\0','\0'} the loop returns InProgress at the third slot; with
     * {'1','2','3','4'} the string "1234" is compared with the stored plain value.
     */
    private ConfirmState getPinState() {
        for (char digit: pinDigits) {
            if (!Character.isDigit(digit)) {
                return ConfirmState.InProgress;
            }
        }
        final String actualPin = new String(pinDigits);
        return actualPin.equals(password.getPlainValue()) ? ConfirmState.ConfirmSuccess : ConfirmState.ConfirmFail;
    }

    private void initFingerprint() {
        // A new helper is built on each onStart, after onCreateView has bound the fingerprint
        // image and onCreate has loaded both colors.
        fingerprintHelper = FingerprintHelper.create(fingerprintImageView, listener, successColor, alertColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (Activity) context;
    }

    /**
     * Resolves three color attributes from the host activity's theme, reusing one TypedValue whose
     * data field holds each color; it needs the attached activity, which onCreate has.
     */
    private void loadThemeColors() {
        Activity activity = getActivity();
        TypedValue value = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.alertTextViewColor, value, true);
        alertColor = value.data;
        theme.resolveAttribute(R.attr.successTextViewColor, value, true);
        successColor = value.data;
        theme.resolveAttribute(R.attr.colorAccent, value, true);
        accentColor = value.data;
    }

    private void onPinConfirmed() {
        // Set before dismiss so the onDismiss that follows sees success and sends no
        // onPasswordCancelled.
        success = true;
        if (asActivityFragment) {
            final FragmentActivity parentActivity = getActivity();
            if (parentActivity instanceof InputPasswordListener) {
                final InputPasswordListener listener = (InputPasswordListener) parentActivity;
                // The target request code, not a password, is passed as the result's first
                // argument.
                final int password = getTargetRequestCode();
                listener.onPasswordResult(password, note);
            }
        } else {
            // A dismiss that throws IllegalStateException is caught and logged, so the target
            // fragment below is still told of the success.
            try {
                Log.i("DEVTAG", "Dialog call dismiss");
                dismiss();
            } catch (IllegalStateException ex) {
                final String tag = "InputPasswordPincodeDialogFragment";
                Log.e(tag, "", ex);
                AppUtils.logEvent(tag, "success", "fatal");
            }

            final Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof InputPasswordListener) {
                final InputPasswordListener listener = (InputPasswordListener) targetFragment;

                final int password = getTargetRequestCode();
                listener.onPasswordResult(password, note);
            }
        }
    }

    /**
     * Builds one character per slot, separated by spaces, with '-' for empty slots: slots
     * {'7','\0','\0','\0'} give "7 - - -".
     */
    private void updatePinDisplay() {
        StringBuilder placeholderBuilder = new StringBuilder();

        int lastId = pinDigits.length - 1;
        for (int i = 0, pinDigitsLength = pinDigits.length; i < pinDigitsLength; i++) {
            char pinDigit = pinDigits[i];
            if (Character.isDigit(pinDigit)) {
                placeholderBuilder.append(pinDigit);
            } else {
                placeholderBuilder.append('-');
            }

            if (i != lastId) {
                placeholderBuilder.append(" ");
            }
        }

        // Show the color
        pincodeDisplayTextView.setTextColor(accentColor);
        // Resetting the color and stopping the animation removes the alert color and shake left by
        // a failed attempt.
        pincodeDisplayTextView.clearAnimation();

        // Show the placeholder
        pincodeDisplayTextView.setText(placeholderBuilder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadThemeColors();

        if (savedInstanceState != null) {
            success = savedInstanceState.getBoolean(SUCCESS_KEY);
        }

        Bundle arguments = getArguments();

        password = arguments.getParcelable(INTENT_EXTRA_PASSWORD);
        message = arguments.getString(INTENT_EXTRA_MESSAGE);
        note = arguments.getParcelable(INTENT_EXTRA_NOTE);
        asActivityFragment = arguments.getBoolean(INTENT_EXTRA_AS_ACTIVITY_FRAGMENT);

        setStyle(1, 0);

        // Fails for any password not of Pin type, since the keypad only builds four-digit entries.
        AppUtils.requireTrue(password.getType() == Password.Type.Pin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.input_password_pincode_dialog_fragment, container, false);

        // When embedded in an activity, the root fills its container and, if it is a LinearLayout,
        // centers the keypad.
        if (asActivityFragment) {
            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (rootView instanceof LinearLayout) {
                final LinearLayout linearLayout = (LinearLayout) rootView;
                linearLayout.setGravity(Gravity.CENTER);
            }
        }

        messageTextView = rootView.findViewById(R.id.message_text_view);
        pincodeDisplayTextView = rootView.findViewById(R.id.pincode_display_text_view);

        fingerprintImageView = rootView.findViewById(R.id.fingerprint_image_view);

        AppUtils.setTypeface(pincodeDisplayTextView, AppUtils.robotoMono);
        // Without a message, the text view is hidden rather than left empty.
        if (message == null) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
            AppUtils.setTypeface(messageTextView, AppUtils.robotoLight);
        }

        bindKeypad(rootView);

        // Drawn once here so the four empty placeholders show before any key is pressed.
        updatePinDisplay();

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startListening in onStart, so fingerprint listening only runs while the
        // fragment is started.
        fingerprintHelper.stopListening();
    }

    @Override
    public void onStart() {
        super.onStart();
        initFingerprint();
        fingerprintHelper.startListening();
    }

    /**
     * Walks the view tree depth-first, recursing into each child before checking its type, so
     * keypad buttons nested at any depth are bound; non-group views end the recursion.
     */
    private void bindKeypad(View rootView) {
        if (!(rootView instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) rootView;

        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            final View childView = viewGroup.getChildAt(i);
            bindKeypad(childView);

            if (childView instanceof Button) {
                final Button numberButton = (Button) childView;

                AppUtils.setTypeface(numberButton, AppUtils.robotoMedium);

                // RippleDrawable.setRadius exists from API 23, so older devices keep the default
                // ripple; the radius is 28 dp converted to pixels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Drawable background = numberButton.getBackground();
                    if (background instanceof RippleDrawable) {
                        RippleDrawable rippleDrawable = (RippleDrawable) background;
                        rippleDrawable.setRadius(AppUtils.dpToPixels(28.0F));
                    }
                }
                // Every Button acts as a digit key and contributes the first character of its
                // label.
                numberButton.setOnClickListener(v -> {
                    // A confirmed PIN ignores further presses; after a wrong full PIN, the slots
                    // are cleared first so this press starts a new entry.
                    final ConfirmState confirmState = getPinState();
                    if (confirmState == ConfirmState.ConfirmSuccess) {
                        return;
                    } else if (confirmState == ConfirmState.ConfirmFail) {
                        Arrays.fill(pinDigits, '\0');
                        updatePinDisplay();
                    }

                    // Finds the first empty slot: with {'4','2','\0','\0'} digitId ends at 2. When
                    // all four hold digits, the break leaves it at 4, which is checked before
                    // indexing, so the press is ignored.
                    int digitId = 0;
                    while (Character.isDigit(pinDigits[digitId])) {
                        ++digitId;
                        if (digitId >= pinDigits.length) {
                            break;
                        }
                    }

                    if (digitId < pinDigits.length) {
                        if (pinDigits[digitId] == '\0') {
                            // Writing the fourth digit completes the PIN, and showConfirmResult
                            // then judges it.
                            pinDigits[digitId] = numberButton.getText().charAt(0);

                            updatePinDisplay();
                            showConfirmResult();
                        }
                    }
                });

            } else if (childView instanceof ImageButton) {
                // Each ImageButton works as a delete key with the same ripple radius.
                final ImageButton clearButton = (ImageButton) childView;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Drawable background = clearButton.getBackground();
                    if (background instanceof RippleDrawable) {
                        RippleDrawable rippleDrawable = (RippleDrawable) background;
                        rippleDrawable.setRadius(AppUtils.dpToPixels(28.0F));
                    }
                }
                clearButton.setOnClickListener(v -> {
                    final ConfirmState confirmState = getPinState();
                    if (confirmState == ConfirmState.ConfirmSuccess) {
                        return;
                    } else if (confirmState == ConfirmState.ConfirmFail) {
                        Arrays.fill(pinDigits, '\0');
                        updatePinDisplay();
                    }

                    // Scans back for the last filled slot: with {'4','2','\0','\0'} it stops at 1
                    // and clears it, and with all slots empty digitId reaches -1 and nothing
                    // changes. After a wrong PIN, the reset above has already emptied every slot,
                    // so that press clears the whole entry.
                    int digitId = pinDigits.length - 1;

                    while (!Character.isDigit(pinDigits[digitId])) {
                        digitId--;
                        if (digitId < 0) {
                            break;
                        }
                    }

                    if (digitId >= 0) {
                        pinDigits[digitId] = '\0';

                        updatePinDisplay();
                    }
                });
            }
        }
    }

    /**
     * We need to save the state that the user has entered his/her password.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SUCCESS_KEY, success);
    }

    /**
     * If we choose cancel, we should inform callback.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (!success) {
            final Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof InputPasswordListener) {
                final InputPasswordListener listener = (InputPasswordListener) targetFragment;
                // Test if activity is simply changing configuration
                if (activity == null || !activity.isChangingConfigurations()) {
                    // Ok, not changing configuration, let's cancel
                    listener.onPasswordCancelled();
                }
            }
        }

        super.onDismiss(dialogInterface);
    }

    /**
     * Arguments go in a bundle so a fragment recreated by the system still reads them in onCreate;
     * a null message hides the message view.
     */
    public static PinCodeDialogFragment newInstance(Password password, String message, Note note, boolean asActivityFragment) {
        PinCodeDialogFragment pinCodeDialogFragment = new PinCodeDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(INTENT_EXTRA_PASSWORD, password);
        arguments.putString(INTENT_EXTRA_MESSAGE, message);
        arguments.putParcelable(INTENT_EXTRA_NOTE, note);
        arguments.putBoolean(INTENT_EXTRA_AS_ACTIVITY_FRAGMENT, asActivityFragment);
        pinCodeDialogFragment.setArguments(arguments);

        return pinCodeDialogFragment;
    }
}
