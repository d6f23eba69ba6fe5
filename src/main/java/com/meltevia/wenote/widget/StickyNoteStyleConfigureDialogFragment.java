/*
 * Lets the user pick title bar visibility, attachment visibility and transparency for a
 * sticky-note widget, with a live preview. onCreate resolves two theme colors. onCreateDialog
 * loads the current values from the activity's StickyNoteConfig into the controls, builds the
 * preview, and wires the controls so every change calls updatePreview. OK writes the control
 * values back into that same config object, and Cancel leaves it unchanged. After layout, the
 * preview is sized from the dialog's width.
 */
package com.meltevia.wenote.widget;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.attachment.CollageView;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.ui.ThemeHelper;

public class StickyNoteStyleConfigureDialogFragment extends DialogFragment
{
    private CheckBox showAttachmentsCheckBox;
    private SeekBar transparencySeekBar;
    private TextView transparencyTextView;

    /**
     * Two preview variants: notesLayout has no title bar and layoutWithTitleBar has one.
     * updatePreview keeps exactly one of them visible.
     */
    private View notesLayout;

    private View layoutWithTitleBar;
    private View titleBarLayout;

    /**
     * Opaque theme colors resolved in onCreate, before onCreateDialog and updatePreview use them.
     * The chosen alpha is applied on top of them.
     */
    private int yellowNoteColor;
    private int titleBarColor;
    private CheckBox showTitleBarCheckBox;

    public static StickyNoteStyleConfigureDialogFragment newInstance()
    {
        return new StickyNoteStyleConfigureDialogFragment();
    }

    /**
     * Turns the transparency percent into an opacity of 0 to 255: (100 - percent) * 255 / 100,
     * truncated and clamped. For example, progress 128 gives 50 percent and then alpha 127.
     * Progress 1 gives 0 percent and then alpha 255, so small progress values count as fully
     * opaque.
     */
    private int getAlphaValue()
    {
        int transparency = getTransparencyPercent();
        transparency = (int) ((100 - transparency) * 255. / 100.);
        transparency = Math.max(0, transparency);
        transparency = Math.min(255, transparency);
        return transparency;
    }

    /**
     * The seek bar progress is read as a transparency from 0 to 255 and scaled to a percent,
     * truncated and clamped to 0 to 100. For example, progress 255 gives 100 and progress 2 gives
     * 0.
     */
    private int getTransparencyPercent()
    {
        int transparency = (int) (transparencySeekBar.getProgress() / 255. * 100);
        transparency = Math.max(0, transparency);
        transparency = Math.min(100, transparency);
        return transparency;
    }

    private void loadThemeColors()
    {
        FragmentActivity activity = requireActivity();

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        // With resolveRefs set to true, typedValue.data holds the resolved color. The same
        // TypedValue object is reused for both lookups.
        theme.resolveAttribute(R.attr.yellowNoteColor, typedValue, true);
        yellowNoteColor = typedValue.data;

        theme.resolveAttribute(R.attr.yellowNoteWidgetTitleBarColor, typedValue, true);
        titleBarColor = typedValue.data;
    }

    private void updateTransparencyText()
    {
        int transparency = getTransparencyPercent();
        transparencyTextView.setText(transparency + "%");
    }

    /**
     * Runs once when the dialog is built and again on every checkbox or seek bar change. It
     * depends on the preview views that onCreateDialog assigns.
     */
    final void updatePreview()
    {
        updateTransparencyText();

        boolean showTitleBar = showTitleBarCheckBox.isChecked();
        boolean showAttachments = showAttachmentsCheckBox.isChecked();
        int alpha = getAlphaValue();

        // The alpha replaces the alpha channel of the yellow note color. The title bar gets the
        // same alpha below.
        int backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(yellowNoteColor, alpha);
        if (showTitleBar) {
            layoutWithTitleBar.setVisibility(View.VISIBLE);
            notesLayout.setVisibility(View.GONE);

            LinearLayout collageView = (LinearLayout) layoutWithTitleBar.findViewById(R.id.collage_view_linear_layout_tb);
            if (showAttachments) {
                collageView.setVisibility(View.VISIBLE);
            } else {
                collageView.setVisibility(View.GONE);
            }

            int titleBarBackgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(titleBarColor, alpha);
            titleBarLayout.setBackgroundColor(titleBarBackgroundColor);
            layoutWithTitleBar.setBackgroundColor(backgroundColor);
            View buttonView = layoutWithTitleBar.findViewById(R.id.control_image_button_tb);
            // The button selector is chosen from the opaque title bar color, not the translucent
            // one.
            buttonView.setBackgroundResource(ThemeHelper.getStickyButtonSelector(titleBarColor));
        } else {
            layoutWithTitleBar.setVisibility(View.GONE);
            notesLayout.setVisibility(View.VISIBLE);

            LinearLayout collageView = (LinearLayout) notesLayout.findViewById(R.id.collage_view_linear_layout);
            if (showAttachments) {
                collageView.setVisibility(View.VISIBLE);
            } else {
                collageView.setVisibility(View.GONE);
            }

            notesLayout.setBackgroundColor(backgroundColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadThemeColors();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The layout is inflated with a null root because the AlertDialog supplies the parent
        // through setView.
        FragmentActivity activity = requireActivity();

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.sticky_note_style_configure_dialog_fragment, null);
        ViewGroup previewViewGroup = (ViewGroup) dialogView.findViewById(R.id.preview_view_group);
        showTitleBarCheckBox = (CheckBox) dialogView.findViewById(R.id.show_title_bar_check_box);
        showAttachmentsCheckBox = (CheckBox) dialogView.findViewById(R.id.show_attachments_check_box);
        transparencySeekBar = (SeekBar) dialogView.findViewById(R.id.transparency_seek_bar);
        transparencyTextView = (TextView) dialogView.findViewById(R.id.transparency_text_view);

        StickyNoteConfig config = ((StickyNoteAppWidgetConfigureFragmentActivity)
                requireActivity()).getStickyNoteConfig();
        showTitleBarCheckBox.setChecked(config.isShowTitleBar());
        showAttachmentsCheckBox.setChecked(config.isShowAttachments());

        // The config stores opacity but the seek bar shows transparency, so progress is 255 minus
        // alpha. For example, a stored alpha of 255 gives progress 0, shown as 0%.
        int alpha = 255 - config.getAlpha();
        transparencySeekBar.setProgress(alpha);

        // The preview and background are inflated unattached. They are added to previewViewGroup
        // only in the layout callback, once a size is known.
        View preview = layoutInflater.inflate(R.layout.sticky_note_widget_light, null);
        View background = layoutInflater.inflate(R.layout.window_background_view, null);

        AppUtils.setTypeface(showTitleBarCheckBox, AppUtils.roboto);
        AppUtils.setTypeface(showAttachmentsCheckBox, AppUtils.roboto);
        AppUtils.setTypeface(transparencyTextView, AppUtils.roboto);

        final TextView titleTextView = (TextView) preview.findViewById(R.id.title_text_view);
        final TextView bodyTextView = (TextView) preview.findViewById(R.id.body_text_view);
        final TextView titleTextViewTB = (TextView) preview.findViewById(R.id.title_text_view_tb);
        final TextView bodyTextViewTB = (TextView) preview.findViewById(R.id.body_text_view_tb);
        AppUtils.setTypeface(titleTextView, FontCatalog.getTitleTypeface());
        AppUtils.setTypeface(bodyTextView, FontCatalog.getBodyTypeface());
        AppUtils.setTypeface(titleTextViewTB, FontCatalog.getTitleTypeface());
        AppUtils.setTypeface(bodyTextViewTB, FontCatalog.getBodyTypeface());
        titleTextView.setText(R.string.widget_sample_title);
        bodyTextView.setText(R.string.widget_sample_body);
        titleTextViewTB.setText(R.string.widget_sample_title);
        bodyTextViewTB.setText(R.string.widget_sample_body);

        notesLayout = preview.findViewById(R.id.layout);
        layoutWithTitleBar = preview.findViewById(R.id.layout_with_title_bar);
        titleBarLayout = preview.findViewById(R.id.title_relative_layout_tb);

        LinearLayout collageView1 = (LinearLayout) notesLayout.findViewById(R.id.collage_view_linear_layout);
        LinearLayout collageView2 = (LinearLayout) layoutWithTitleBar.findViewById(R.id.collage_view_linear_layout_tb);
        // Both collage containers are set up, since either preview variant may be shown.
        CollageView.setup(collageView1);
        CollageView.setup(collageView2);

        // Draws the preview from the loaded config. The listeners are attached only after this
        // point because updatePreview needs notesLayout and the other preview views assigned
        // above. A listener firing during setChecked or setProgress would find them unset.
        updatePreview();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.action_settings);
        // Writes into the activity's config object. The control button is tied to the title bar
        // checkbox, and the alpha goes through the percent round-trip of getAlphaValue.
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            StickyNoteConfig stickyNoteConfig = ((StickyNoteAppWidgetConfigureFragmentActivity)
                    requireActivity()).getStickyNoteConfig();
            stickyNoteConfig.setShowTitleBar(showTitleBarCheckBox.isChecked());
            stickyNoteConfig.setShowControlButton(showTitleBarCheckBox.isChecked());
            stickyNoteConfig.setShowAttachments(showAttachmentsCheckBox.isChecked());
            stickyNoteConfig.setAlpha(getAlphaValue());
        });
        // Cancel does nothing: edits live only in the controls until OK is pressed.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        showTitleBarCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updatePreview());
        showAttachmentsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updatePreview());
        transparencySeekBar.setOnSeekBarChangeListener(new TransparencySeekBarListener(this));

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        // Size the preview to half the dialog width, or a third if the dialog is too short for that.
        AppUtils.onGlobalLayout(dialogView, () -> {
            // The preview is square, with its side taken from the decor view's width. For example,
            // a width of 900 gives 450 by 450.
            View decorView = dialog.getWindow().getDecorView();
            int width = decorView.getWidth();
            int height = width;
            preview.setLayoutParams(new ViewGroup.LayoutParams(width / 2, height / 2));
            background.setLayoutParams(new ViewGroup.LayoutParams(width / 2, height / 2));
            // All views are removed before adding, so repeated layout callbacks do not stack
            // duplicates. The background is added before the preview.
            previewViewGroup.removeAllViews();
            previewViewGroup.addView(background);
            previewViewGroup.addView(preview);

            AppUtils.onGlobalLayout(dialogView, () -> {
                // Checked on the next layout pass, once the first sizing has taken effect. For
                // example, with a width of 900 and a height of 800, the preview shrinks to 300 by
                // 300.
                if (dialog.getWindow().getDecorView().getHeight() < width) {
                    preview.setLayoutParams(new ViewGroup.LayoutParams(width / 3, height / 3));
                    background.setLayoutParams(new ViewGroup.LayoutParams(width / 3, height / 3));
                    previewViewGroup.removeAllViews();
                    previewViewGroup.addView(background);
                    previewViewGroup.addView(preview);
                }
            });
        });
        return dialog;
    }
}
