/*
 * Shows a title-less dialog that pages through the demo themes, with a label, a page indicator and
 * left and right buttons coloured for the current theme. inflateView connects a ThemeDemoAdapter
 * to the ViewPager and registers a ThemeDemoPageChangeListener that is given the themes and every
 * styled view. The first page is styled directly at creation. The static access methods make the
 * private apply methods callable from elsewhere in the package.
 */
package com.meltevia.wenote.billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.theme.ThemeIcon;
import com.rd.PageIndicatorView;

public class ThemeDemoDialogFragment extends DialogFragment {


    public static ThemeDemoDialogFragment newInstance() {
        return new ThemeDemoDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        //wrap the dialog window around its content
        Dialog dialog = getDialog();
        // The same value is used for width and height, and it is applied again on every onStart,
        // once the dialog window exists.
        dialog.getWindow().setLayout(-2, -2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //no header
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        ///////////////////////////////////
        //inflate view
        View view = layoutInflater.inflate(R.layout.theme_demo_dialog_fragment,
              viewGroup, false);

        ///////////////////////////////////
        ImageButton leftButton = (ImageButton) view.findViewById(R.id.left_image_button);
        ImageButton rightButton = (ImageButton) view.findViewById(R.id.right_image_button);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        PageIndicatorView indicatorView = (PageIndicatorView)view.findViewById(R.id.page_indicator_view);

        AppUtils.setTypeface(textView, AppUtils.roboto);

        ///////////////////////////////////
        final Theme[] themes = Theme.getValuesForDemo();

        // The child fragment manager makes the page fragments belong to this dialog rather than to
        // its host.
        ThemeDemoAdapter adapter = new ThemeDemoAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        final ThemeDemoPageChangeListener listener = new ThemeDemoPageChangeListener(this,
              themes, textView, indicatorView, leftButton, rightButton);
        viewPager.addOnPageChangeListener(listener);

        //left button
        leftButton.setOnClickListener(v -> {
            // Clamped at 0, so a tap on the first page stays on the first page.
            int previousItem = Math.max(0, viewPager.getCurrentItem() - 1);
            viewPager.setCurrentItem(previousItem);
        });

        //right button
        rightButton.setOnClickListener(v -> {
            int nextItem = viewPager.getCurrentItem() + 1;
            // Clamped at the last index, so with n themes a tap on page n-1 stays on n-1.
            nextItem = Math.min(themes.length -1, nextItem);
            viewPager.setCurrentItem(nextItem);
        });


        indicatorView.setCount(themes.length);
        // Tapping a dot jumps straight to that page.
        indicatorView.setClickListener(page -> viewPager.setCurrentItem(page));

        int index = 0;
        // Page 0 is already the pager's current item, so this does not report a page change; the
        // styles for page 0 are applied directly below.
        viewPager.setCurrentItem(index);

        applyTextTheme(themes, textView, index);
        applyColorToIndicator(themes, indicatorView, index);
        applyColorToButton(themes, leftButton, index);
        applyColorToButton(themes, rightButton, index);

        //disable left button
        leftButton.setVisibility(View.INVISIBLE);


        return view;
    }

    /**
     * Tints the button icon with the theme's selected text colour.
     */
    private void applyColorToButton(Theme []themeArray, ImageButton button, int index) {
        Theme theme = themeArray[index];
        Context context = getContext();
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // users of the same resource; SRC_ATOP keeps the icon's shape and replaces its colour.
        button.getDrawable().mutate().setColorFilter(
              ContextCompat.getColor(context, theme.selectedTextColorResourceId),
              PorterDuff.Mode.SRC_ATOP);
    }

    private void applyColorToIndicator(Theme []themeArray, PageIndicatorView indicatorView, int index) {
        Theme theme = themeArray[index];
        Context context = getContext();
        int color = ContextCompat.getColor(context, theme.selectedTextColorResourceId);
        int color2 = ContextCompat.getColor(context, theme.normalTabColorResourceId);
        indicatorView.setSelectedColor(color);
        // The selected dot uses the theme's selected text colour and the other dots use its normal
        // tab colour.
        indicatorView.setUnselectedColor(color2);
        indicatorView.setSelection(index);
    }

    private void applyTextTheme(Theme []themeArray, TextView textView, int index) {
        Theme theme = themeArray[index];
        ThemeIcon themeIcon = theme.themeIcon;

        // ThemeIcon decides how the name is shown: plain, or inside the white or black icon
        // template. Any other value fails requireTrue.
        if (themeIcon == ThemeIcon.None) {
            textView.setText(theme.stringResourceId);
        }
        else if (themeIcon == ThemeIcon.White) {
            CharSequence formatted = getString(R.string.theme_white_icon_template,
                    getString(theme.stringResourceId));
            textView.setText(formatted);
        }
        else if (themeIcon == ThemeIcon.Black) {
            CharSequence formatted = getString(R.string.theme_black_icon_template,
                    getString(theme.stringResourceId));
            textView.setText(formatted);
        }
        else {
            AppUtils.requireTrue(false);
        }

        // The label uses the same colour as the buttons and the selected dot.
        textView.setTextColor(ContextCompat.getColor(getContext(), theme.selectedTextColorResourceId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    /**
     * Static passthroughs that let the page change listener restyle the views for a page.
     */
    static void access$1000(ThemeDemoDialogFragment fragment, Theme[] themes, TextView textView, int index) {
        fragment.applyTextTheme(themes, textView, index);
    }

    static void access$1100(ThemeDemoDialogFragment fragment, Theme[] themes, PageIndicatorView indicatorView, int index) {
        fragment.applyColorToIndicator(themes, indicatorView, index);
    }

    static void access$1200(ThemeDemoDialogFragment fragment, Theme[] themes, ImageButton button, int index) {
        fragment.applyColorToButton(themes, button, index);
    }
}
