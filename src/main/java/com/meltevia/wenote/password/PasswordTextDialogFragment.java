/*
 * Shows a text-password prompt and reports the result to a listener, either as a dialog or
 * embedded in an activity. newInstance packs the password, hint message, note and mode into
 * arguments, which onCreate reads back; onCreate then requires a Text-type password. Confirmation
 * goes through onPasswordConfirmed, which is reached from the fingerprint callback and is
 * package-visible next to the PasswordTextWatcher built with this fragment. It marks success and
 * calls onPasswordResult on the host activity, or, in dialog mode, dismisses and calls it on the
 * target fragment. The success flag is kept in saved state, so onDismiss reports cancellation only
 * when no confirmation happened.
 */
package com.meltevia.wenote.password;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.fingerprint.FingerprintHelper;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;

public class PasswordTextDialogFragment extends DialogFragment {

    private static final String INTENT_EXTRA_PASSWORD = "INTENT_EXTRA_PASSWORD";
    private static final String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";
    private static final String INTENT_EXTRA_NOTE = "INTENT_EXTRA_NOTE";
    private static final String INTENT_EXTRA_AS_ACTIVITY_FRAGMENT = "INTENT_EXTRA_AS_ACTIVITY_FRAGMENT";
    private static final String SUCCESS_KEY = "SUCCESS_KEY";

    /**
     * When true, results go to the host activity and confirmation neither dismisses nor resizes
     * any dialog window.
     */
    private boolean asActivityFragment;

    private int alertColor;
    private int successColor;

    private TextInputLayout passwordInputLayout;
    private ImageView fingerprintImageView;
    private FingerprintHelper fingerprintHelper;
    private EditText passwordEditText;
    private Note note;
    /**
     * Left package-visible; it holds the Text-type password unpacked from the arguments in
     * onCreate.
     */
    Password password;
    private String message;
    private Activity activity;

    /**
     * Reads the current field contents, so it is only usable after onCreateView has bound
     * passwordEditText.
     */
    final String getPasswordText() {
        return passwordEditText.getText().toString();
    }

    /**
     * Set on confirmation and restored from saved state; onDismiss reads it to decide whether to
     * send a cancel.
     */
    private boolean success = false;

    private final AuthCallback listener = new AuthCallback();

    private class AuthCallback implements FingerprintHelper.FingerprintCallback {

        @Override
        public void onAuthenticated() {
            onPasswordConfirmed();
        }
    }

    /**
     * A new helper is built on every onStart from the colors loaded in onCreate and the image view
     * bound in onCreateView, so both must already exist.
     */
    private void initFingerprint() {
        fingerprintHelper = FingerprintHelper.create(fingerprintImageView, listener, successColor, alertColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept so onDismiss can still ask whether the activity is only changing configuration.
        activity = (Activity) context;
    }

    /**
     * Resolves both color attributes from the host activity's theme, reusing one TypedValue whose
     * data field holds each resolved color; it needs an attached activity, which onCreate
     * provides.
     */
    private void loadThemeColors() {
        Activity activity = getActivity();
        TypedValue value = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.alertTextViewColor, value, true);
        alertColor = value.data;
        theme.resolveAttribute(R.attr.successTextViewColor, value, true);
        successColor = value.data;
    }

    private void addTextWatcher() {
        passwordEditText.addTextChangedListener(new PasswordTextWatcher(this));
    }

    final void onPasswordConfirmed() {
        // Set before dismiss so the onDismiss that follows sees success and does not send
        // onPasswordCancelled.
        success = true;
        if (asActivityFragment) {
            final FragmentActivity parentActivity = getActivity();
            if (parentActivity instanceof InputPasswordListener) {
                final InputPasswordListener listener = (InputPasswordListener) parentActivity;
                // The target request code is passed to the listener as the mode, so callers choose
                // it when they set the target.
                final int mode = getTargetRequestCode();
                listener.onPasswordResult(mode, note);
            }
        } else {
            // The keyboard opened in onCreateView is hidden before the dialog goes away.
            AppUtils.hideKeyboardFor(this);
            dismiss();

            final Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof InputPasswordListener) {
                final InputPasswordListener listener = (InputPasswordListener) targetFragment;

                final int mode = getTargetRequestCode();
                listener.onPasswordResult(mode, note);
            }
        }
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

        // Fails for any password not of Text type.
        AppUtils.requireTrue(password.getType() == Password.Type.Text);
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

        // Only in dialog mode is the window widened to full width with content height.
        if (!asActivityFragment) {
            Dialog dialog = getDialog();
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.input_password_text_dialog_fragment, container, false);

        passwordEditText = rootView.findViewById(R.id.password_edit_text);
        passwordInputLayout = rootView.findViewById(R.id.password_text_input_layout);
        fingerprintImageView = rootView.findViewById(R.id.fingerprint_image_view);

        AppUtils.setTypeface(passwordEditText, AppUtils.consolas);
        AppUtils.setCollapsedTypeface(passwordInputLayout, AppUtils.robotoBold);
        AppUtils.setExpandedTypeface(passwordInputLayout, passwordEditText.getTypeface());

        if (message != null) {
            passwordInputLayout.setHint(message);
        }

        addTextWatcher();

        // Posted so the keyboard request runs once the field is attached, not during inflation.
        passwordEditText.post(() -> AppUtils.showKeyboard(getContext(), passwordEditText));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SUCCESS_KEY, success);
    }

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
     * a null message leaves the layout's own hint in place.
     */
    public static PasswordTextDialogFragment newInstance(Password password, String message, Note note, boolean asActivityFragment) {
        PasswordTextDialogFragment passwordTextDialogFragment = new PasswordTextDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(INTENT_EXTRA_PASSWORD, password);
        arguments.putString(INTENT_EXTRA_MESSAGE, message);
        arguments.putParcelable(INTENT_EXTRA_NOTE, note);
        arguments.putBoolean(INTENT_EXTRA_AS_ACTIVITY_FRAGMENT, asActivityFragment);
        passwordTextDialogFragment.setArguments(arguments);

        return passwordTextDialogFragment;
    }
}
