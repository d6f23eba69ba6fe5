/*
 * Shows a dialog that pages through image resources, each paired with a string resource shown as
 * its title. newInstance stores both lists in the arguments bundle, and onCreate reads them back
 * and requires them to be the same length. createView builds a ViewPager of DemoPagerAdapter pages
 * with arrow buttons and a dot indicator, then binds page 0 itself. Later page changes reach
 * bindTitle, styleIndicator and tintButton through DemoPageChangeListener, which reads the images
 * field to find the last page.
 */
package com.meltevia.wenote.billing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.rd.PageIndicatorView;

import java.util.ArrayList;

public class GenericDemoDialogFragment extends DialogFragment {
    /**
     * Title string resource ids, indexed by page number; it must be exactly as long as images.
     */
    private ArrayList<Integer> stringResourceIds;
    /**
     * Image resource ids, one per page; package-visible so DemoPageChangeListener can work out the
     * last index.
     */
    ArrayList<Integer> images;


    @Override
    public void onStart() {
        super.onStart();
        android.app.Dialog dialog = getDialog();
        // Sizes the dialog window to wrap its content on both axes; it runs in onStart, once the
        // dialog and its window exist.
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get params
        Bundle bundle = getArguments();
        // Reads back the lists stored by newInstance; because they come from the arguments, they
        // are restored the same way when the framework recreates the fragment.
        images = bundle.getIntegerArrayList("INTENT_EXTRA_IMAGE_RESOURCE_IDS");
        stringResourceIds = bundle.getIntegerArrayList("INTENT_EXTRA_STRING_RESOURCE_IDS");
        // Page i shows images.get(i) and stringResourceIds.get(i), so unequal lengths would make
        // bindTitle read past the end of one list.
        AppUtils.requireTrue(images.size() == stringResourceIds.size());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove the title
        Window window = dialog.getWindow();
        // requestFeature must be called before the dialog's content view is set, which is why the
        // title is removed here, before the view is attached.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Creates a new dialog showing the given images and texts.
     */
    public static GenericDemoDialogFragment newInstance(ArrayList<Integer> imageResourceIds,
                                                        ArrayList<Integer> stringResourceIds) {

        GenericDemoDialogFragment fragment = new GenericDemoDialogFragment();

        // Setup params
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("INTENT_EXTRA_IMAGE_RESOURCE_IDS", imageResourceIds);
        bundle.putIntegerArrayList("INTENT_EXTRA_STRING_RESOURCE_IDS", stringResourceIds);
        // Passing the lists through setArguments, not constructor fields, lets the framework
        // rebuild the fragment with them.
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {


        // Create view from layout
        View view = inflater.inflate(R.layout.generic_demo_dialog_fragment, container, false);

        // Get view
        ImageButton leftButton = view.findViewById(R.id.left_image_button);
        ImageButton rightButton = view.findViewById(R.id.right_image_button);
        TextView textView = view.findViewById(R.id.text_view);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        PageIndicatorView pageIndicatorView = view.findViewById(R.id.page_indicator_view);

        // Apply fonts
        AppUtils.setTypeface(textView, AppUtils.roboto);

        // Create the adapter
        viewPager.setAdapter(new DemoPagerAdapter(getChildFragmentManager(), images));

        // Change listener
        viewPager.addOnPageChangeListener(
                new DemoPageChangeListener(this, textView, pageIndicatorView, leftButton, rightButton));

        // Setup event listeners
        leftButton.setOnClickListener(v -> viewPager.setCurrentItem(Math.max(0, viewPager.getCurrentItem() - 1)));
        // Clamped to the last page: with 3 images and page 2 showing, min(2, 3) keeps the pager on
        // page 2.
        rightButton.setOnClickListener(v -> viewPager.setCurrentItem(Math.min(images.size() - 1, viewPager.getCurrentItem() + 1)));

        // One dot per image; tapping a dot moves the pager to that index, which then fires
        // onPageSelected.
        pageIndicatorView.setCount(images.size());
        pageIndicatorView.setClickListener(viewPager::setCurrentItem);

        // Page 0 is already current, so setting it again reports no page change; the page-0 title,
        // indicator and tint are therefore bound by hand below.
        viewPager.setCurrentItem(0);

        // Bind info
        bindTitle(textView, 0);
        styleIndicator(pageIndicatorView, 0);
        tintButton(leftButton, 0);
        tintButton(rightButton, 0);

        // Matches the listener's rule for page 0: the left arrow starts hidden, and with zero or
        // one image there is no next page, so the right arrow is hidden too.
        leftButton.setVisibility(View.INVISIBLE);
        if (images.size() <= 1) {
            rightButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Colours the arrow icon with the White theme's selected text colour.
     */
    void tintButton(ImageButton view, int i) {
        Theme theme = Theme.White;
        Context context = getContext();
        Drawable drawable = view.getDrawable();
        // mutate gives this view its own drawable state, so the colour filter does not spread to
        // other views that share the same drawable.
        drawable = drawable.mutate();
        // SRC_ATOP paints the colour only over the icon's opaque pixels, so the arrow keeps its
        // shape.
        drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(context, theme.selectedTextColorResourceId),
                PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Applies the White theme's selected and normal colours to the dots, then moves the highlight
     * to page i.
     */
    void styleIndicator(PageIndicatorView pageIndicatorView, int i) {
        Theme theme = Theme.White;
        Context context = getContext();
        int selectedColor = androidx.core.content.ContextCompat.getColor(context, theme.selectedTextColorResourceId);
        int unselectedColor = androidx.core.content.ContextCompat.getColor(context, theme.normalTabColorResourceId);

        // Set the new colors
        pageIndicatorView.setSelectedColor(selectedColor);
        pageIndicatorView.setUnselectedColor(unselectedColor);
        pageIndicatorView.setSelection(i);
    }

    void bindTitle(TextView textView, int i) {
        Theme theme = Theme.White;
        // The int overload of setText treats the value as a string resource id, so every entry
        // must be a valid string resource.
        textView.setText(stringResourceIds.get(i));
        textView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), theme.selectedTextColorResourceId));
    }
}
