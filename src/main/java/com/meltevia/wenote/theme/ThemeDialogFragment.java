/*
 * Dialog for picking a theme in up to two steps. Arguments carry the theme list and the selected
 * index. createView builds a two-page ViewAnimator: page 0 lists themes, and page 1 lists the icon
 * variants of one theme. Picking a theme with no icon, or picking a variant, dismisses the dialog
 * and reports the choice to the target fragment through ThemeListener. Picking a theme that has
 * icons fills page 1 and slides it in, shows the back button and hides the dialog title; back
 * reverses each of these.
 */
package com.meltevia.wenote.theme;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;

public class ThemeDialogFragment extends DialogFragment {
    /**
     * Page 0 of the animator.
     */
    private RecyclerView themeTypeList;
    /**
     * Page 1; its adapter is replaced on each drill-in.
     */
    private RecyclerView themeIconList;
    private ImageButton backButton;
    private RelativeLayout backButtonLayout;
    private ViewAnimator viewAnimator;
    private Animation slideInRightAnimation;
    private Animation slideInLeftAnimation;
    private Animation slideOutLeftAnimation;
    private Animation slideOutRightAnimation;
    private ThemeAdapter themeAdapter;

    /**
     * Values go into the arguments bundle so they are restored when the framework recreates the
     * fragment.
     */
    public static ThemeDialogFragment newInstance(ArrayList<Theme> themes,
                                                  int selectedIndex) {
        ThemeDialogFragment fragment = new ThemeDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("INTENT_EXTRA_THEMES", themes);
        args.putInt("INTENT_EXTRA_SELECTED_INDEX", selectedIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each direction pairs a fast slide-in with a slow slide-out.
     */
    private void loadAnimations() {
        Context context = requireActivity();
        slideInRightAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_in_right_fast);
        slideOutLeftAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_out_left_slow);
        slideInLeftAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fast);
        slideOutRightAnimation =
                AnimationUtils.loadAnimation(context, R.anim.slide_out_right_slow);
    }

    /**
     * Hides or shows the TextView that ThemeHelper.findViewOfType finds in the dialog's decor
     * view. If the dialog, window, view or text view is missing, it returns without doing
     * anything.
     */
    private void setTitleVisibility(int visibility) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }

        View dialogWindowView = dialogWindow.getDecorView();
        if (dialogWindowView == null) {
            return;
        }

        TextView titleTextView =
                (TextView) ThemeHelper.findViewOfType(dialogWindowView,
                                                                       TextView.class);
        if (titleTextView == null) {
            return;
        }

        titleTextView.setVisibility(visibility);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so the animations exist before any click handler uses them.
        loadAnimations();
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final ArrayList<Theme> themes =
                args.getParcelableArrayList("INTENT_EXTRA_THEMES");
        int selectedIndex =
                args.getInt("INTENT_EXTRA_SELECTED_INDEX");
        // The index must lie in [0, size); with 3 themes that is 0 to 2, and an empty list always
        // fails.
        AppUtils.requireTrue(selectedIndex >= 0 &&
                                                    selectedIndex < themes.size());

        // Uses the same Brown style as ThemeAdapter, so the dialog chrome matches the rows.
        Context context = new ContextThemeWrapper(getActivity(),
                                                  R.style.Theme_WeNote_Brown);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setTitle(R.string.preference_theme_title);

        LayoutInflater inflater = LayoutInflater.from(context);
        // There is no parent yet; the AlertDialog attaches the view itself.
        builder.setView(createView(inflater, null));

        return builder.create();
    }

    private View createView(LayoutInflater inflater, ViewGroup parent) {
        Bundle args = getArguments();
        final ArrayList<Theme> themes =
                args.getParcelableArrayList("INTENT_EXTRA_THEMES");
        int selectedIndex =
                args.getInt("INTENT_EXTRA_SELECTED_INDEX");
        // The arguments are read again here, so the range check repeats.
        AppUtils.requireTrue(selectedIndex >= 0 &&
                                                    selectedIndex < themes.size());

        View rootView =
                inflater.inflate(R.layout.theme_dialog_fragment, parent, false);

        backButtonLayout =
                rootView.findViewById(R.id.back_image_button_relative_layout);
        backButton = rootView.findViewById(R.id.back_image_button);
        viewAnimator = rootView.findViewById(R.id.view_animator);
        themeTypeList = rootView.findViewById(R.id.setup_theme_type);
        themeIconList = rootView.findViewById(R.id.setup_theme_icon);

        themeTypeList.setHasFixedSize(true);
        themeIconList.setHasFixedSize(true);

        themeTypeList.setLayoutManager(new LinearLayoutManager(getActivity()));
        themeIconList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Page 0 runs in plain mode with the current theme highlighted.
        themeAdapter =
                new ThemeAdapter(this,
                                 themes.toArray(new Theme[0]),
                                 false,
                                 selectedIndex);
        themeTypeList.setAdapter(themeAdapter);

        // Hidden at first because page 0 is shown first.
        backButtonLayout.setVisibility(View.GONE);
        backButton.setOnClickListener(view -> {
          // Acts only on page 1; it returns to page 0 with the slide directions reversed from the
          // drill-in.
          if (viewAnimator.getDisplayedChild() > 0) {
            AppUtils.hideKeyboardFor(this);
            viewAnimator.setInAnimation(slideInLeftAnimation);
            viewAnimator.setOutAnimation(slideOutRightAnimation);
            viewAnimator.setDisplayedChild(0);

            backButtonLayout.setVisibility(View.GONE);
            setTitleVisibility(View.VISIBLE);
          }
        });

        // post delays the scroll until the list has been attached and laid out.
        themeTypeList.post(() -> ThemeHelper.scrollToPositionIfNeeded(themeTypeList,
                selectedIndex));

        return rootView;
    }

    public void selectTheme(Theme theme, boolean showThemeIcons) {
        // The choice is final when it comes from the icon page or the theme has no icons. If the
        // target fragment does not implement ThemeListener, nothing happens and the dialog stays
        // open.
        if (showThemeIcons || theme.themeIcon == ThemeIcon.None) {
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof ThemeListener) {
                dismiss();
                ((ThemeListener) targetFragment).onThemeSelected(
                        theme);
            }
        } else {
            // -1 means no row is highlighted; icon mode requires every entry returned by
            // getValuesForArrayAdapter to be Black or White.
            ThemeAdapter themeIconAdapter =
                    new ThemeAdapter(this,
                                     Theme.getValuesForArrayAdapter(
                                             theme),
                                     true,
                                     -1);
            themeIconList.setAdapter(themeIconAdapter);

            viewAnimator.setInAnimation(slideInRightAnimation);
            viewAnimator.setOutAnimation(slideOutLeftAnimation);
            viewAnimator.setDisplayedChild(1);

            backButtonLayout.setVisibility(View.VISIBLE);
            setTitleVisibility(View.GONE);
        }
    }
}
