/*
 * Runs a dialog where the user sets up a PIN, pattern or text password, moving between pages of a
 * ViewAnimator; a PIN is saved through PasswordRepository once it has been entered twice the same
 * way. onCreateView finds the views and wires up the keypad, pattern view and text watchers. The
 * back button returns to the first page and wipes every partly entered value. PIN entry keeps its
 * state in pinDigits and firstPin: each key press updates the display, then onPinStateChanged uses
 * getPinState to decide whether to wait, ask for confirmation, save or report a mismatch. The done
 * flag and the produced Password survive recreation through instance state, and onDismiss tells
 * the target fragment either the result with the note or a cancellation.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.andrognito.patternlockview.PatternLockView;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.repository.PasswordRepository;

import java.util.Arrays;
import java.util.List;

/**
 * Build it through newInstance, because onCreate reads the note from its arguments. Callbacks
 * reach only a target fragment set with a positive request code that implements
 * InputPasswordListener.
 */
public class SetupPasswordDialogFragment extends DialogFragment {

  /**
   * Instance-state keys for done and password, written in onSaveInstanceState and read back in
   * onCreate.
   */
  private static final String PASSWORD_KEY = "PASSWORD_KEY";
  private static final String DONE_KEY = "DONE_KEY";

  /**
   * Fields without private are reachable from the helper classes in this package, each of which is
   * constructed with this fragment.
   */
  ImageButton backButton;
  ImageButton doneButton;

  PatternLockView patternLockView;

  private TextView pinCodeTextView;
  TextView patternTextView;
  private TextView pinCodeDisplayView;
  private ViewGroup pinCodeContainer;
  EditText passwordEditText;
  EditText confirmPasswordEditText;
  TextInputLayout passwordInputLayout;
  TextInputLayout confirmPasswordInputLayout;

  private ViewAnimator viewAnimator;
  private Animation slideInLeftAnimation;
  private Animation slideInRightAnimation;
  private Animation slideOutLeftAnimation;
  private Animation slideOutRightAnimation;
  private SectionedRecyclerViewAdapter adapter;
  private RecyclerView recyclerView;

  private Activity activity;
  private PatternListener patternListener;
  /**
   * Milliseconds used by fadeIn and fadeOut, taken from the platform medium animation time in
   * loadAnimations.
   */
  private int animationDuration;

  final Runnable clearPinRunnable = new ClearPinRunnable(this);

  final Runnable updatePinRunnable = new UpdatePinRunnable(this);

  // Pin states
  enum PinSetupState {ConfirmSuccess, ConfirmFail, ConfirmRequired, InProgress}

  /**
   * PIN from the first round. It stays empty until all four slots have been filled once, which is
   * how getPinState tells the entry round from the confirmation round.
   */
  private String firstPin = "";
  /**
   * Four slots, where char 0 means empty and any other value is the digit of a pressed key. Slots
   * fill from index 0 upward and are cleared from the top down.
   */
  final char[] pinDigits = new char[4];
  String pattern = "";
  private Note note;
  /**
   * Set once a PIN confirmation ends, whether saving worked or not; if it is restored as true,
   * onCreate dismisses at once.
   */
  boolean done = false;
  /**
   * Non-null means a password was produced; onDismiss uses this to choose between the result
   * callback and the cancel callback.
   */
  Password password = null;

  /**
   * Called after each digit is placed. Example: after 1,2,3,4 with firstPin empty the state is
   * ConfirmRequired, so 1234 moves into firstPin and the slots are wiped; entering 1,2,3,4 again
   * gives ConfirmSuccess, while 1,2,3,5 gives ConfirmFail.
   */
  private void onPinStateChanged() {
    PinSetupState state = getPinState();
    if (state == PinSetupState.InProgress) {
      return;
    } else if (state == PinSetupState.ConfirmRequired) {
      pinCodeTextView.setText(R.string.reenter_pin_to_confirm);
      firstPin = new String(pinDigits);
      Arrays.fill(pinDigits, (char) 0);
      // The caller has already drawn all four digits, so "1 2 3 4" stays visible for a second
      // before the redraw shows "- - - -".
      pinCodeContainer.postDelayed(() -> updatePinDisplay(), 1000);
    } else if (state == PinSetupState.ConfirmSuccess) {
      fadeOut(backButton);
      fadeIn(doneButton);
      // A blank result from PasswordHelper.encrypt counts as failure: nothing is saved and
      // password stays null, so onDismiss takes the cancel path.
      String hash = PasswordHelper.encrypt(new String(pinDigits));
      if (!AppUtils.isBlank(hash)) {
        password = new Password(Password.Type.Pin, hash);
        PasswordRepository.INSTANCE.savePassword(password);
        pinCodeTextView.setText(R.string.setup_pin_success);
        pinCodeDisplayView.setTextColor(successColor);
        AppUtils.logEvent("SetupPasswordDialogFragment", "pin", "success");
      } else {
        pinCodeTextView.setText(R.string.unknown_error);
        pinCodeDisplayView.setTextColor(alertColor);
        pinCodeDisplayView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_error));
        AppUtils.logEvent("SetupPasswordDialogFragment", "pin", "fatal");
      }
      // Set in both branches so that a recreated dialog dismisses itself in onCreate. Key presses
      // are ignored from here on because the slots still match firstPin.
      done = true;
    } else { // ConfirmFail
      // Slots and firstPin are left as they are; the next key press sees ConfirmFail and restarts
      // from the first round.
      pinCodeTextView.setText(R.string.not_match_with_previous_pin);
      pinCodeDisplayView.setTextColor(alertColor);
      pinCodeDisplayView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake_error));
    }
  }

  final String getConfirmText() {
    return confirmPasswordEditText.getText().toString().trim();
  }

  /**
   * An unfilled slot wins over everything, so the two rounds are compared only once all four slots
   * are digits. A firstPin shorter than 4 can only be the empty string here, meaning the first
   * round has just finished.
   */
  private PinSetupState getPinState() {
    for (char digit : pinDigits) {
      if (!Character.isDigit(digit)) {
        return PinSetupState.InProgress;
      }
    }
    if (firstPin.length() < 4) {
      return PinSetupState.ConfirmRequired;
    }
    return new String(pinDigits).equals(firstPin) ? PinSetupState.ConfirmSuccess : PinSetupState.ConfirmFail;
  }

  final String getPasswordText() {
    // Trimmed here, as getConfirmText is, so surrounding spaces do not affect matching.
    return passwordEditText.getText().toString().trim();
  }

  private void setupPatternView() {
    patternLockView.setTactileFeedbackEnabled(false);
    patternLockView.addPatternLockListener(new PatternLockListener(this));
  }

  /**
   * Needs a non-null activity, so it runs in onCreate, after onAttach. One TypedValue is reused
   * for the three theme attributes, and each data value is copied out before the next resolve
   * overwrites it.
   */
  private void loadAnimations() {
    Activity act = getActivity();
    slideInRightAnimation = AnimationUtils.loadAnimation(act, R.anim.slide_in_right_fast);
    slideOutLeftAnimation = AnimationUtils.loadAnimation(act, R.anim.slide_out_left_slow);
    slideInLeftAnimation = AnimationUtils.loadAnimation(act, R.anim.slide_in_left_fast);
    slideOutRightAnimation = AnimationUtils.loadAnimation(act, R.anim.slide_out_right_slow);
    animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

    TypedValue value = new TypedValue();
    Resources.Theme theme = act.getTheme();
    theme.resolveAttribute(R.attr.alertTextViewColor, value, true);
    alertColor = value.data;
    theme.resolveAttribute(R.attr.successTextViewColor, value, true);
    successColor = value.data;
    theme.resolveAttribute(R.attr.colorAccent, value, true);
    accentColor = value.data;
  }

  /**
   * Resolved from theme attributes in loadAnimations. Accent is the normal PIN display colour,
   * alert marks errors and success marks a saved PIN.
   */
  int alertColor;
  int successColor;
  int accentColor;

  private void attachTextWatchers() {
    passwordEditText.addTextChangedListener(new PasswordTextWatcher(this));
    confirmPasswordEditText.addTextChangedListener(new ConfirmPasswordTextWatcher(this));
  }

  /**
   * Both sides are trimmed, so "abcd " and "abcd" match.
   */
  final boolean passwordsMatch() {
    return getConfirmText().equals(getPasswordText());
  }

  /**
   * Counts characters after trimming: "  ab  " has length 2 and fails.
   */
  final boolean isPasswordLongEnough() {
    return getPasswordText().length() >= 4;
  }

  /**
   * Draws one character per slot separated by spaces, with a dash for an empty slot; {'1','2',0,0}
   * shows "1 2 - -". It also resets the colour to the accent and stops any shake, undoing error or
   * success styling.
   */
  void updatePinDisplay() {
    StringBuilder builder = new StringBuilder();
    int lastIndex = pinDigits.length - 1;
    for (int i = 0, len = pinDigits.length; i < len; i++) {
      char ch = pinDigits[i];
      if (Character.isDigit(ch)) {
        builder.append(ch);
      } else {
        builder.append('-');
      }
      if (i != lastIndex) {
        builder.append(" ");
      }
    }

    pinCodeDisplayView.setTextColor(accentColor);
    pinCodeDisplayView.clearAnimation();
    pinCodeDisplayView.setText(builder);
  }

  /**
   * Widens the dialog window to the full width while its height follows the content; by onStart
   * the dialog and its window exist.
   */
  @Override
  public void onStart() {
    super.onStart();

    Window window = getDialog().getWindow();
    window.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * When password is null, the cancel callback is held back while the activity is changing
   * configurations, so that a recreation is not reported as the user leaving the dialog. A null
   * activity counts as not changing.
   */
  @Override
  public void onDismiss(DialogInterface di) {
    final int requestCode = getTargetRequestCode();
    if (requestCode > 0) {
      if (password != null) {
        Fragment target = getTargetFragment();
        if (target instanceof InputPasswordListener) {
          ((InputPasswordListener) target).onPasswordResult(requestCode, note);
        }
      } else {
        Fragment target = getTargetFragment();
        if (target instanceof InputPasswordListener) {
          if (activity == null || !activity.isChangingConfigurations()) {
            ((InputPasswordListener) target).onPasswordCancelled();
          }
        }
      }
    }
    super.onDismiss(di);
  }

  /**
   * The note goes into the arguments under the key onCreate reads, so it survives recreation and
   * is handed back in onPasswordResult.
   */
  public static SetupPasswordDialogFragment newInstance(Note note) {
    SetupPasswordDialogFragment f = new SetupPasswordDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable("INTENT_EXTRA_NOTE", note);
    f.setArguments(args);
    return f;
  }

  /**
   * Animates alpha from 0 to 1 over animationDuration; a FadeInListener given the view receives
   * the animation callbacks.
   */
  private void fadeIn(View view) {
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    fadeInAnimation.setDuration((long) animationDuration);
    fadeInAnimation.setAnimationListener(new FadeInListener(this, view));
    view.startAnimation(fadeInAnimation);
  }

  private void fadeOut(View view) {
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    fadeOutAnimation.setDuration((long) animationDuration);
    fadeOutAnimation.setAnimationListener(new FadeOutListener(this, view));
    view.startAnimation(fadeOutAnimation);
  }

  /**
   * Depth-first search that returns the first CheckableImageButton at or under view, in child
   * order, and null when there is none.
   */
  private CheckableImageButton findCheckableButton(View view) {
    if (view instanceof CheckableImageButton) {
      return (CheckableImageButton) view;
    }
    if (view instanceof ViewGroup) {
      View child;
      CheckableImageButton button;
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0, len = vg.getChildCount(); i < len; i++) {
        child = vg.getChildAt(i);
        if ((button = findCheckableButton(child)) != null) {
          return button;
        }
      }
    }
    return null;
  }

  /**
   * Walks the keypad tree recursively: every Button becomes a digit key whose digit is the first
   * character of its text, and every ImageButton becomes the delete key. Nested groups are handled
   * by the recursive call before the child itself is checked.
   */
  private void setupPinButtons(View view) {
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      for (int i = 0, len = vg.getChildCount(); i < len; i++) {
        View child = vg.getChildAt(i);
        setupPinButtons(child);

        if (child instanceof Button) {
          Button button = (Button) child;
          AppUtils.setTypeface(button, AppUtils.robotoMedium);

          // RippleDrawable.setRadius exists only from API 23, hence the version check; the ripple
          // is limited to a 28 dp radius.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable background = button.getBackground();
            if (background instanceof RippleDrawable) {
              ((RippleDrawable) background).setRadius(AppUtils.dpToPixels(28.0f));
            }
          }

          button.setOnClickListener(v -> {
            PinSetupState state = getPinState();
            // A confirmed PIN locks the keypad.
            if (state == PinSetupState.ConfirmSuccess) {
              return;
            }
            // After a mismatch, any key first starts over from the first round and then handles
            // its own press.
            if (state == PinSetupState.ConfirmFail) {
              firstPin = "";
              Arrays.fill(pinDigits, (char) 0);
              updatePinDisplay();
              pinCodeTextView.setText(R.string.choose_your_pin);
            }

            // Put the pressed digit into the first empty slot
            int firstEmpty = 0;
            // Advances past filled slots: with {'1','2',0,0} it stops at 2. When all four are
            // full, the increment reaches 4 and the loop ends without reading out of bounds.
            while (Character.isDigit(pinDigits[firstEmpty])
                && ++firstEmpty < pinDigits.length) ;

            // Index 4 means the PIN is complete, so the press is ignored.
            if (firstEmpty < pinDigits.length && pinDigits[firstEmpty] == 0) {
              pinDigits[firstEmpty] = button.getText().charAt(0);
              updatePinDisplay();
              // The display is refreshed before the state check so that the fourth digit appears
              // before ConfirmRequired schedules its delayed redraw.
              onPinStateChanged();
            }
          });
        } else if (child instanceof ImageButton) {
          ImageButton button = (ImageButton) child;

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable background = button.getBackground();
            if (background instanceof RippleDrawable) {
              ((RippleDrawable) background).setRadius(AppUtils.dpToPixels(28.0f));
            }
          }

          button.setOnClickListener(v -> {
            PinSetupState state = getPinState();
            if (state == PinSetupState.ConfirmSuccess) {
              return;
            }
            if (state == PinSetupState.ConfirmFail) {
              firstPin = "";
              Arrays.fill(pinDigits, (char) 0);
              updatePinDisplay();
              pinCodeTextView.setText(R.string.choose_your_pin);
            }

            // Clear the last entered digit
            int lastDigit = pinDigits.length - 1;
            // Scans down from the last slot to the highest digit: with {'1','2',0,0}, lastDigit
            // ends at 1. With no digits it reaches -1, and the break stops the scan before index
            // -1 is read.
            while (!Character.isDigit(pinDigits[lastDigit])) {
              --lastDigit;
              if (lastDigit < 0) break;
            }
            if (lastDigit >= 0) {
              pinDigits[lastDigit] = (char) 0;
              // Deleting does not call onPinStateChanged; a slot is now empty, which getPinState
              // would read as InProgress anyway.
              updatePinDisplay();
            }
          });
        }
      }
    }
  }

  /**
   * Joins the dot ids in order with no separator, so dots with ids 0, 4 and 8 give "048".
   */
  private static String dotsToString(List<PatternLockView.Dot> dots) {
    StringBuilder sb = new StringBuilder();
    for (PatternLockView.Dot d : dots) {
      sb.append(Integer.toString(d.getId()));
    }
    return sb.toString();
  }

  /**
   * Restores done and password first; a dialog that had already finished is dismissed instead of
   * being shown again.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      done = savedInstanceState.getBoolean(DONE_KEY);
      password = savedInstanceState.getParcelable(PASSWORD_KEY);
      if (done) {
        dismiss();
      }
    }
    note = getArguments().getParcelable("INTENT_EXTRA_NOTE");
    setStyle(STYLE_NO_TITLE, 0);
    loadAnimations();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(DONE_KEY, done);
    outState.putParcelable(PASSWORD_KEY, password);
  }

  /**
   * Child indexes are tied to the layout: 1 is the PIN page, 2 the pattern page, 3 the text page,
   * and 0 is where back returns. The animations are set before the switch so that the new page
   * slides in from the right.
   */
  public void showInputType(Password.Type type) {
    viewAnimator.setInAnimation(slideInRightAnimation);
    viewAnimator.setOutAnimation(slideOutLeftAnimation);

    if (type == Password.Type.Pin) {
      viewAnimator.setDisplayedChild(1);
    } else if (type == Password.Type.Pattern) {
      viewAnimator.setDisplayedChild(2);
    } else if (type == Password.Type.Text) {
      viewAnimator.setDisplayedChild(3);
      AppUtils.showKeyboard(getContext(), passwordEditText);
      // When the confirm field has a transformation method, the first checkable button in its
      // layout is clicked; if none is found, nothing happens.
      if (confirmPasswordEditText.getTransformationMethod() != null) {
        CheckableImageButton button = findCheckableButton(confirmPasswordInputLayout);
        if (button != null) {
          button.performClick();
        }
      }
    } else {
      AppUtils.requireTrue(false);
    }

    // The back button is faded in whenever a page other than 0 is requested.
    fadeIn(backButton);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Every view must be looked up before the typeface, listener and display calls below use it.
    View view = inflater.inflate(R.layout.setup_password_dialog_fragment, container, false);
    viewAnimator = (ViewAnimator) view.findViewById(R.id.view_animator);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    backButton = (ImageButton) view.findViewById(R.id.back_image_button);
    doneButton = (ImageButton) view.findViewById(R.id.done_image_button);
    patternLockView = (PatternLockView) view.findViewById(R.id.pattern_lock_view);

    pinCodeTextView = (TextView) view.findViewById(R.id.setup_password_pincode_text_view);
    patternTextView = (TextView) view.findViewById(R.id.setup_password_pattern_text_view);
    pinCodeDisplayView = (TextView) view.findViewById(R.id.pincode_display_text_view);
    pinCodeContainer = (ViewGroup) view.findViewById(R.id.setup_password_pincode);
    passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
    confirmPasswordEditText = (EditText) view.findViewById(R.id.confirm_password_edit_text);
    passwordInputLayout = (TextInputLayout) view.findViewById(R.id.password_text_input_layout);
    confirmPasswordInputLayout = (TextInputLayout) view.findViewById(R.id.confirm_password_text_input_layout);

    AppUtils.setTypeface(pinCodeTextView, AppUtils.robotoLight);
    AppUtils.setTypeface(patternTextView, AppUtils.robotoLight);
    AppUtils.setTypeface(pinCodeDisplayView, AppUtils.robotoMono);
    AppUtils.setTypeface(passwordEditText, AppUtils.consolas);
    AppUtils.setTypeface(confirmPasswordEditText, AppUtils.consolas);
    AppUtils.setCollapsedTypeface(passwordInputLayout, AppUtils.robotoBold);
    AppUtils.setCollapsedTypeface(confirmPasswordInputLayout, AppUtils.robotoBold);
    AppUtils.setExpandedTypeface(passwordInputLayout, passwordEditText.getTypeface());
    AppUtils.setExpandedTypeface(confirmPasswordInputLayout, confirmPasswordEditText.getTypeface());

    adapter = new SectionedRecyclerViewAdapter();
    patternListener = new PatternListener(this);
    adapter.addSection(patternListener);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    // Both buttons start invisible; showInputType fades back in, and a confirmed PIN swaps it for
    // done.
    backButton.setVisibility(View.INVISIBLE);
    doneButton.setVisibility(View.INVISIBLE);
    backButton.setOnClickListener(v -> {
      int displayedChild = viewAnimator.getDisplayedChild();
      if (displayedChild > 0) {
        AppUtils.hideKeyboardFor(this);
        // Every page above 0 leads back to 0: page 1 gives 1 - 1, and pages 2 and 3 map straight
        // to 0. The reverse animations make the page slide in from the left.
        displayedChild = displayedChild == 2 || displayedChild == 3 ? 0 : displayedChild - 1;

        viewAnimator.setInAnimation(slideInLeftAnimation);
        viewAnimator.setOutAnimation(slideOutRightAnimation);
        viewAnimator.setDisplayedChild(displayedChild);

        if (displayedChild == 0) {
          fadeOut(backButton);
        }
      }

      // Runs on every press, even on page 0, so all partial PIN, pattern and text input is thrown
      // away and hints and colours return to their starting values.
      firstPin = "";
      Arrays.fill(pinDigits, (char) 0);
      updatePinDisplay();
      pinCodeTextView.setText(R.string.choose_your_pin);
      pattern = "";
      patternTextView.setText(R.string.choose_your_pattern);
      patternLockView.clearPattern();
      passwordEditText.setText(null);
      confirmPasswordEditText.setText(null);
      passwordInputLayout.setHint(getString(R.string.choose_your_password));
      confirmPasswordInputLayout.setHint(getString(R.string.reenter_password_to_confirm));
      AppUtils.setFocusedColor(passwordInputLayout, accentColor);
      AppUtils.setFocusedColor(confirmPasswordInputLayout, accentColor);
    });
    // Done only dismisses; onDismiss decides what the target hears from whether password is set.
    doneButton.setOnClickListener(v -> dismiss());
    setupPinButtons(pinCodeContainer);
    // Draws the empty state "- - - -" before the first key press.
    updatePinDisplay();
    setupPatternView();
    attachTextWatchers();
    return view;
  }

  //fragment attached to the activity
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept so onDismiss can check isChangingConfigurations before reporting a cancel.
    activity = (Activity) context;
  }

}
