/*
 * Binds the notes of one section of a sectioned RecyclerView into cards, and fills that section's
 * header, optional spacer footer and empty-state view. The notes are fetched from the host on
 * every call and never stored here; the selection is kept locally as a sparse map keyed by each
 * note's position within the section. onBindItemViewHolder works in stages: it decides visibility
 * for the current Layout and card-display option, fills only the text that ends up visible, and
 * then sets the card height and the RelativeLayout rules. Click and long-click handlers update the
 * selection and recolor a card in place, then report the event to the host's item listener.
 */
package com.meltevia.wenote.note;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SparseBooleanArrayParcelable;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.CollageView;
import com.meltevia.wenote.recyclerview.AnimatedCardDrawable;
import com.meltevia.wenote.recyclerview.ItemAdapter;
import com.meltevia.wenote.recyclerview.ItemTouchHolder;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.ui.CardDisplay;
import com.meltevia.wenote.ui.EllipsizeTextView;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class NoteSection extends Section implements ItemAdapter {

    /**
     * Section kind. It is Parcelable through its name, and onBindHeaderViewHolder uses it to pick
     * the header text.
     */
    public enum Type implements Parcelable {

        /**
         * Pinned, Normal, Archive and Trash map to fixed string resources in
         * onBindHeaderViewHolder; Notes takes its header text from the host instead.
         */
        Pinned, Normal, Notes, Archive, Trash;

        /**
         * Parcelable requires a public static CREATOR field; reading is delegated to TypeCreator.
         */
        public static final Creator<Type> CREATOR = new TypeCreator();

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the constant's name goes into the parcel, so the ordinal is not part of the
            // written form.
            dest.writeString(name());
        }

        /**
         * Returns 0 because the parcel holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

    }

    /**
     * Selected notes, keyed by position within this section (the index into getNotes()), not by
     * adapter position. Deselected entries are deleted rather than stored as false, so size() is
     * the number of selected notes.
     */
    private final SparseBooleanArrayParcelable selection = new SparseBooleanArrayParcelable();
    /**
     * Supplies the context, notes, layout type, listeners and the shared adapter; it must be set
     * before loadThemeValues runs.
     */
    final NoteListView host;
    private final Type type;
    /**
     * Gap used by computeGridItemWidth: 8dp converted to pixels once at construction.
     */
    private final int gridSpacing;
    /**
     * Bottom margin for the collage when body text is shown under it (11dp).
     */
    private final int bodyBottomMargin;
    /**
     * 1dp in pixels; its negative is used as the collage's bottom margin when no body text
     * follows.
     */
    private final int lineOffset;
    /**
     * Bottom margin for the card header when a body or bottom row follows it (12dp).
     */
    private final int headerBottomMargin;
    /**
     * Fade duration in milliseconds for the enter and exit fades of the animated card background.
     */
    private int mediumAnimTime;
    /**
     * Color used in place of the note's own color while the card is selected, so text and icon
     * colors are derived from it.
     */
    private int selectedColor;
    /**
     * Cached Grid card height; 0 or less means not yet computed. The alternate fields below hold
     * the values used in landscape.
     */
    private int gridItemWidth;
    private int compactGridItemWidth;
    private int alternateGridItemWidth;
    private int alternateCompactGridItemWidth;

    /**
     * Configures the library section with no footer: fixed item, header and loading layouts, plus
     * the caller's empty-state layout.
     */
    private static SectionParameters sectionConfig(int placeholderLayout) {
        SectionParameters.Builder builder = SectionParameters.builder();
        builder.itemResourceId(R.layout.note_item_section);
        builder.headerResourceId(R.layout.note_header_section);
        builder.loadingResourceId(R.layout.note_loading_section);
        builder.emptyResourceId(placeholderLayout);
        return builder.build();
    }

    /**
     * The first argument becomes the empty-state layout and the second becomes the footer, which
     * is bound as a SpacerViewHolder.
     */
    private static SectionParameters sectionConfig(int placeholderLayout_two, int placeholderLayout) {
        SectionParameters.Builder builder = SectionParameters.builder();
        builder.itemResourceId(R.layout.note_item_section);
        builder.headerResourceId(R.layout.note_header_section);
        builder.footerResourceId(placeholderLayout);
        builder.loadingResourceId(R.layout.note_loading_section);
        builder.emptyResourceId(placeholderLayout_two);
        return builder.build();
    }

    /**
     * Creates a section with no footer row.
     */
    public NoteSection(NoteListView host, int placeholderLayout, Type type) {
        super(sectionConfig(placeholderLayout));
        this.host = host;
        this.type = type;
        // This must come after host is assigned, because loadThemeValues reads host.getContext().
        loadThemeValues();
        gridSpacing = AppUtils.dpToPixels(8.0F);
        bodyBottomMargin = AppUtils.dpToPixels(11.0F);
        lineOffset = AppUtils.dpToPixels(1.0F);
        headerBottomMargin = AppUtils.dpToPixels(12.0F);
    }

    /**
     * Creates a section with a footer spacer. Otherwise it is set up the same way as the
     * two-argument-layout constructor.
     */
    public NoteSection(NoteListView host, int placeholderLayout_two, int placeholderLayout, Type type) {
        super(sectionConfig(placeholderLayout_two, placeholderLayout));
        this.host = host;
        this.type = type;
        loadThemeValues();
        gridSpacing = AppUtils.dpToPixels(8.0F);
        bodyBottomMargin = AppUtils.dpToPixels(11.0F);
        lineOffset = AppUtils.dpToPixels(1.0F);
        headerBottomMargin = AppUtils.dpToPixels(12.0F);
    }

    /**
     * Pins a view to the top of the card. Passing 0 as the anchor clears ABOVE, so a recycled card
     * that was laid out for a grid no longer keeps that rule.
     */
    private static void setTopAlignedRules(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        params.addRule(RelativeLayout.ABOVE, 0);
    }

    /**
     * Puts a view directly under the header and clears ABOVE, so its height follows its content in
     * wrap_content cards.
     */
    private static void setHeaderTopRules(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.BELOW, R.id.header_relative_layout);
        params.addRule(RelativeLayout.ABOVE, 0);
    }

    /**
     * Stretches the body between the header and the bottom row. It is used for fixed-height grid
     * cards, where the body takes whatever space is left.
     */
    private static void setHeaderBelowRules(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.BELOW, R.id.header_relative_layout);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_relative_layout);
    }

    /**
     * Applied to the header layout. When no body is shown, the header is anchored above the bottom
     * row so it fills the card down to it; when a body is shown, ABOVE is cleared.
     */
    private static void setBodyRules(RelativeLayout.LayoutParams params, boolean haveBodyLayout) {
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        if (haveBodyLayout) {
            params.addRule(RelativeLayout.ABOVE, 0);
        } else {
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_relative_layout);
        }
    }

    /**
     * The one-argument addRule sets ALIGN_PARENT_BOTTOM to true; BELOW is cleared so the bottom
     * row stays at the foot of a fixed-height card.
     */
    private static void setBottomAlignedRules(RelativeLayout.LayoutParams params) {
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.BELOW, 0);
    }

    /**
     * Stacks the bottom row under the body when the body is shown, otherwise straight under the
     * header, for cards sized by their content.
     */
    private static void setBottomLayoutRules(RelativeLayout.LayoutParams params, boolean haveBodyLayout) {
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (haveBodyLayout) {
            params.addRule(RelativeLayout.BELOW, R.id.body_linear_layout);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.header_relative_layout);
        }
    }

    /**
     * Flips one in-section position. Removing the key on deselect keeps getSelectedNotes and
     * getSelectionCount limited to selected notes.
     */
    private void toggleSelection(int position) {
        boolean isSelected = selection.get(position, false);
        if (isSelected) {
            selection.delete(position);
        } else {
            selection.put(position, true);
        }
    }

    /**
     * Reads theme-dependent values once per section; host must already hold a context.
     */
    private void loadThemeValues() {
        Context context = host.getContext();
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        mediumAnimTime = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // resolveRefs=true follows attribute references, so outValue.data ends up holding the
        // final color int.
        theme.resolveAttribute(R.attr.cardSelectedColor, outValue, true);
        selectedColor = outValue.data;
    }

    /**
     * Subtracts an outer gap on both sides and a double gap between each pair of columns, then
     * splits the rest evenly. For example, width 1080px, gridSpacing 24px and spanCount 2 give
     * (1080 - 48 - 48) / 2 = 492. Before the RecyclerView is measured its width is 0, so the
     * result is negative.
     */
    private int computeGridItemWidth(int spanCount) {
        RecyclerView recyclerView = host.getRecyclerView();
        int recyclerViewWidth = recyclerView.getWidth();
        return (recyclerViewWidth - 2 * gridSpacing - (spanCount - 1) * 2 * gridSpacing) / spanCount;
    }

    public void clearSelection() {
        selection.clear();
    }

    // Grid cards are as tall as one column is wide; the value is cached per orientation.
    private int getGridItemWidth(Layout layout) {
        // A result of 0 or less leaves the cache looking empty, so an early call made before
        // measurement is computed again on a later bind.
        if (AppUtils.isLandscape()) {
            if (layout == Layout.Grid) {
                if (alternateGridItemWidth <= 0) {
                    alternateGridItemWidth = computeGridItemWidth(AppUtils.columnCount(host.getLayoutType()));
                }
                return alternateGridItemWidth;
            } else if (layout == Layout.CompactGrid) {
                if (alternateCompactGridItemWidth <= 0) {
                    alternateCompactGridItemWidth = computeGridItemWidth(AppUtils.columnCount(host.getLayoutType()));
                }
                return alternateCompactGridItemWidth;
            } else {
                // Only Grid and CompactGrid are expected here; any other layout fails requireTrue
                // and gets -1.
                AppUtils.requireTrue(false);
                return -1;
            }
        } else {
            if (layout == Layout.Grid) {
                if (gridItemWidth <= 0) {
                    gridItemWidth = computeGridItemWidth(AppUtils.columnCount(host.getLayoutType()));
                }
                return gridItemWidth;
            } else if (layout == Layout.CompactGrid) {
                if (compactGridItemWidth <= 0) {
                    compactGridItemWidth = computeGridItemWidth(AppUtils.columnCount(host.getLayoutType()));
                }
                return compactGridItemWidth;
            } else {
                AppUtils.requireTrue(false);
                return -1;
            }
        }
    }

    /**
     * Asks the host each time, so positions used anywhere in this class index the host's current
     * list.
     */
    public List<Note> getNotes() {
        return host.getSectionNotes(this);
    }

    public Type getType() {
        return type;
    }

    /**
     * Builds the list in the order keyAt returns the keys. It requires every selected key to be a
     * valid index into the current note list.
     */
    public List<Note> getSelectedNotes() {
        List<Note> notes = getNotes();
        List<Note> selectedNotes = new ArrayList<>(selection.size());
        int size = selection.size();
        for (int i = 0; i < size; ++i) {
            int key = selection.keyAt(i);
            selectedNotes.add(notes.get(key));
        }
        return selectedNotes;
    }

    /**
     * The item row count equals the host's note count, so item positions passed to
     * onBindItemViewHolder run from 0 to size-1.
     */
    @Override
    public int getContentItemsTotal() {
        return getNotes().size();
    }

    /**
     * Returns the live selection object itself, so changes a caller makes to it change this
     * section's selection.
     */
    public SparseBooleanArrayParcelable getSelection() {
        return selection;
    }

    public int getSelectionCount() {
        return selection.size();
    }

    /**
     * The empty-state row uses FooterViewHolder; the host fills it in onBindEmptyViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        FooterViewHolder footerViewHolder = new FooterViewHolder(view);

        return footerViewHolder;
    }

    @Override
    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        // The host decides the icon, label and content of the empty state.
        host.onFooterBound(footerViewHolder);
    }

    /**
     * The footer row is a spacer whose height is set on each bind.
     */
    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        SpacerViewHolder spacerViewHolder = new SpacerViewHolder(view);
        return spacerViewHolder;
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        SpacerViewHolder spacerViewHolder = (SpacerViewHolder) holder;

        // The height comes from the host on each bind. Re-setting the same params object makes the
        // view pick up the changed height.
        int spacerHeight = host.getSpacerHeight(this);
        View view = spacerViewHolder.spacerView;
        view.getLayoutParams().height = spacerHeight;
        view.setLayoutParams(spacerViewHolder.spacerView.getLayoutParams());

        Layout layout = WeNoteOptions.INSTANCE.getLayout(host.getLayoutType());
        // Only a switch into StaggeredGrid since the previous bind adds a SpacerLayoutListener; in
        // that branch lastLayout is not updated here.
        if (layout != spacerViewHolder.lastLayout && layout == Layout.StaggeredGrid) {
            View view2 = spacerViewHolder.itemView;
            ViewTreeObserver viewTreeObserver = view2.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new SpacerLayoutListener(this, view2, spacerViewHolder));
        } else {
            spacerViewHolder.lastLayout = layout;
        }
    }

    /**
     * Header rows keep their text view and last layout in HeaderViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        // apply header padding
        int headerTopPadding = host.getHeaderTopPadding(this);
        headerHolder.headerText.setPadding(0, headerTopPadding, 0, 0);

        // Only the Notes case can clear the text: a null header text from the host sets null, so a
        // recycled header shows nothing.
        switch (type) {
            case Pinned:
                headerHolder.headerText.setText(R.string.pinned);
                break;
            case Normal:
                headerHolder.headerText.setText(R.string.others);
                break;
            case Archive:
                headerHolder.headerText.setText(R.string.archive);
                break;
            case Trash:
                headerHolder.headerText.setText(R.string.trash);
                break;
            case Notes:
                CharSequence headerText = host.getHeaderText(this);
                if (headerText != null) {
                    // SPANNABLE keeps any spans in the host's header text.
                    headerHolder.headerText.setText(headerText, TextView.BufferType.SPANNABLE);
                } else {
                    headerHolder.headerText.setText(null);
                }
                break;
            default:
                AppUtils.requireTrue(false);
                break;
        }

        final Layout layout = WeNoteOptions.INSTANCE.getLayout(host.getLayoutType());
        // Same rule as the spacer footer: a change into StaggeredGrid adds a HeaderLayoutListener,
        // and every other case just records the layout.
        if (layout == headerHolder.lastLayout || layout != Layout.StaggeredGrid) {
            headerHolder.lastLayout = layout;
        } else {
            final View itemView = headerHolder.itemView;
            ViewTreeObserver viewTreeObserver = itemView.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new HeaderLayoutListener(this, itemView, headerHolder));
        }
    }

    /**
     * Each item view gets an ItemViewHolder that looks up its child views and installs its
     * listeners once.
     */
    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        ItemViewHolder viewHolder = new ItemViewHolder(view);
        return viewHolder;
    }

    /**
     * Loads the drawable named by the cardSelector theme attribute and tints it with the note
     * color. It returns null when the host has no context, and applyCardBackground then keeps the
     * animated background.
     */
    private Drawable createCardBackground(int color) {
        Context context = host.getContext();
        if (context == null) {
            return null;
        }

        TypedValue outValue = new TypedValue();
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.cardSelector, outValue, true);

        Drawable drawable;
        // From Lollipop on, the theme-aware overload is used so theme attributes inside the
        // drawable resolve.
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            drawable = resources.getDrawable(outValue.resourceId, theme);
        } else {
            drawable = resources.getDrawable(outValue.resourceId);
        }

        tintCardDrawable(drawable, color);

        return drawable;
    }

    /**
     * Loads the animation-list named by cardAnimationList. The resource must be an
     * AnimationDrawable with at least two frames, because frame 1 is read.
     */
    private AnimationDrawable createAnimatedCardBackground(int color) {
        TypedValue typedValue = new TypedValue();
        Context context = host.getContext();
        Resources.Theme theme = context.getTheme();
        Resources resources = context.getResources();

        theme.resolveAttribute(R.attr.cardAnimationList, typedValue, true);

        AnimationDrawable animationDrawable;
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            animationDrawable = (AnimationDrawable) resources.getDrawable(typedValue.resourceId, theme);
        } else {
            animationDrawable = (AnimationDrawable) resources.getDrawable(typedValue.resourceId);
        }
        // Only frame 1 is recolored: its card_shape layer gets the note color when that layer is a
        // GradientDrawable. Other frames keep their resource colors.
        Drawable frame = animationDrawable.getFrame(1);
        if (frame instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) frame;
            Drawable shape = layerDrawable.findDrawableByLayerId(R.id.card_shape);
            if (shape instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) shape;
                gradientDrawable.setColor(color);
            }
        }

        return animationDrawable;
    }

    /**
     * The single-line body variant is used in CompactList, and in List when only one row is
     * allowed; every other layout shows the multi-line body.
     */
    private static boolean showsMultiLineBody(Layout layout, int listViewRow) {
        // For example, List with listViewRow 3 gives true, List with listViewRow 1 gives false,
        // and CompactList gives false for any row count.
        return layout != Layout.CompactList && (layout != Layout.List || listViewRow != 1);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // position is within this section; the matching note comes from the host's current list.
        Note note = getNotes().get(position);
        Note currentNote = host.getCurrentNote();
        boolean isCurrent = false;
        // The current note is matched by UUID, so a different Note object for the same note still
        // counts.
        if (currentNote != null) {
            isCurrent = note.getPlainNote().getUuid().equals(currentNote.getPlainNote().getUuid());
        }
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        PlainNote plainNote = note.getPlainNote();
        int color = plainNote.getColor();
        String title = plainNote.getTitle();
        String body = plainNote.getPlainBody();
        String label = plainNote.getLabel();
        boolean checked = plainNote.isChecked();
        boolean locked = plainNote.isLocked();
        List<Attachment> attachments = note.getAttachments();

        final RelativeLayout headerLayout = holder.headerLayout;
        final TextView titleTextView = holder.titleTextView;
        final LinearLayout bodyLayout = holder.bodyLayout;
        final ScrollView collageScrollView = holder.collageScrollView;
        TextView collageSingleLineTextView = holder.collageSingleLineText;
        final CollageView collageView = holder.collageView;
        final EllipsizeTextView bodyTextView = holder.bodyTextView;
        ImageView lockedBodyImageView = holder.lockedBodyImage;
        ImageView lockedImageView = holder.lockedImage;
        ImageView checkCircleImageView = holder.checkCircleImage;
        ImageView solidCheckCircleImageView = holder.solidCheckCircleImage;
        LinearLayout iconLayout = holder.iconLayout;
        ImageView smallLockedImageView = holder.smallLockedImage;
        ImageView attachmentImageView = holder.attachmentImage;
        ImageView micImageView = holder.micImage;
        ImageView reminderImageView = holder.reminderImage;
        ImageView pinImageView = holder.pinImage;
        RelativeLayout bottomLayout = holder.bottomLayout;
        TextView labelTextView = holder.labelText;
        TextView reminderTimestampTextView = holder.reminderTimestampText;

        // A selected card is drawn with selectedColor in place of the note color; every text color
        // and icon below follows displayColor.
        boolean selected = selection.get(position, false);
        int displayColor;
        if (selected) {
            displayColor = selectedColor;
        } else {
            displayColor = color;
        }
        // Primary and secondary text colors are derived from the display color, so they contrast
        // with the card background.
        int titleColor = ThemeHelper.getPrimaryTextColor(displayColor);
        int subtitleColor = ThemeHelper.getSecondaryTextColor(displayColor);

        titleTextView.setText(plainNote.getTitleAsRichText(), TextView.BufferType.SPANNABLE);

        labelTextView.setText(label);

        // The strike-through flag is added or removed with bit operations so other paint flags
        // survive. Clearing it matters because holders are recycled between notes.
        if (checked) {
            titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            titleTextView.setTextColor(subtitleColor);
        } else {
            titleTextView.setPaintFlags(titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            titleTextView.setTextColor(titleColor);
        }

        Layout layout = WeNoteOptions.INSTANCE.getLayout(host.getLayoutType());
        int listViewRow = WeNoteOptions.getListViewRow();

        // A label shows only in Grid, StaggeredGrid and List, only when it is non-null and the
        // host allows labels. INVISIBLE does not count as visible in the bottom-row check further
        // down.
        if (layout == Layout.Grid || layout == Layout.StaggeredGrid || layout == Layout.List) {
            if (label == null) {
                labelTextView.setVisibility(View.INVISIBLE);
            } else if (host.isLabelVisible()) {
                labelTextView.setTextColor(subtitleColor);
                labelTextView.setVisibility(View.VISIBLE);
            } else {
                labelTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            labelTextView.setVisibility(View.INVISIBLE);
        }

        // CompactList shows a single line: the title if it is non-blank, else the body, else no
        // text for an attachment-only note. The collage is hidden in every case. A note with none
        // of these only logs an event.
        if (layout == Layout.CompactList) {
            if (!AppUtils.isBlank(title)) {
                titleTextView.setVisibility(View.VISIBLE);
                bodyTextView.setVisibility(View.GONE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
            } else if (!AppUtils.isBlank(body)) {
                titleTextView.setVisibility(View.GONE);
                bodyTextView.setVisibility(View.VISIBLE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
            } else if (!attachments.isEmpty()) {
                titleTextView.setVisibility(View.GONE);
                bodyTextView.setVisibility(View.GONE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
            } else {
                AppUtils.logEvent("NoteSection", "onBindItemViewHolder", "fatal");
            }
            // CompactList body text is forced to one line, with the ellipsize workaround off.
            bodyTextView.setSingleLine(true);
            bodyTextView.setEnableEllipsizeWorkaround(false);
        } else {
            if (AppUtils.isBlank(title)) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.VISIBLE);
            }

            // With a blank body, the collage shows only if there are attachments. With a body but
            // no attachments, only the text shows. With both, the card-display option decides
            // below.
            if (AppUtils.isBlank(body)) {
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
                bodyTextView.setVisibility(View.GONE);
            } else if (attachments.isEmpty()) {
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
                bodyTextView.setVisibility(View.VISIBLE);
            } else {
                CardDisplay cardDisplay = WeNoteOptions.INSTANCE.getCardDisplay();
                // In Grid, TextAndAttachment pairs a one-line text with the collage, PreferText
                // shows only the body, and PreferAttachment shows only the collage.
                if (layout == Layout.Grid) {
                    if (cardDisplay == CardDisplay.TextAndAttachment) {
                        collageSingleLineTextView.setVisibility(View.VISIBLE);
                        collageView.setVisibility(View.VISIBLE);
                        bodyTextView.setVisibility(View.GONE);
                    } else if (cardDisplay == CardDisplay.PreferText) {
                        collageSingleLineTextView.setVisibility(View.GONE);
                        collageView.setVisibility(View.GONE);
                        bodyTextView.setVisibility(View.VISIBLE);
                    } else if (cardDisplay == CardDisplay.PreferAttachment) {
                        collageSingleLineTextView.setVisibility(View.GONE);
                        collageView.setVisibility(View.VISIBLE);
                        bodyTextView.setVisibility(View.GONE);
                    }
                } else if (layout == Layout.CompactGrid) {
                    // In CompactGrid with TextAndAttachment, the one-line text appears only when
                    // the title is blank, so at most one line of text sits above the collage.
                    if (cardDisplay == CardDisplay.TextAndAttachment) {
                        if (AppUtils.isBlank(title)) {
                            collageSingleLineTextView.setVisibility(View.VISIBLE);
                        } else {
                            collageSingleLineTextView.setVisibility(View.GONE);
                        }
                        collageView.setVisibility(View.VISIBLE);
                        bodyTextView.setVisibility(View.GONE);
                    } else if (cardDisplay == CardDisplay.PreferText) {
                        collageSingleLineTextView.setVisibility(View.GONE);
                        collageView.setVisibility(View.GONE);
                        bodyTextView.setVisibility(View.VISIBLE);
                    } else if (cardDisplay == CardDisplay.PreferAttachment) {
                        collageSingleLineTextView.setVisibility(View.GONE);
                        collageView.setVisibility(View.VISIBLE);
                        bodyTextView.setVisibility(View.GONE);
                    }
                } else {
                    // List and StaggeredGrid show the full body and the collage together, whatever
                    // the card-display option is.
                    AppUtils.requireTrue(layout == Layout.List || layout == Layout.StaggeredGrid);
                    collageSingleLineTextView.setVisibility(View.GONE);
                    collageView.setVisibility(View.VISIBLE);
                    bodyTextView.setVisibility(View.VISIBLE);
                }
            }

            // In List with a positive row setting, the body is capped at that many lines and the
            // ellipsize workaround is turned on; for example, listViewRow 2 gives at most two
            // lines. Every other multi-line case is unbounded.
            bodyTextView.setSingleLine(false);
            if (layout == Layout.List && listViewRow > 0) {
                AppUtils.requireTrue(listViewRow > 0);
                bodyTextView.setMaxLines(listViewRow);
                bodyTextView.setEnableEllipsizeWorkaround(true);
            } else {
                bodyTextView.setMaxLines(Integer.MAX_VALUE);
                bodyTextView.setEnableEllipsizeWorkaround(false);
            }
        }

        // Locking overrides the content choices above by hiding the body, the one-line text and
        // the collage. This must run before the text-filling step, which checks visibility.
        // Compact layouts show the small lock in the icon row.
        if (layout == Layout.CompactList || layout == Layout.CompactGrid) {
            if (locked) {
                bodyTextView.setVisibility(View.GONE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
                lockedBodyImageView.setVisibility(View.GONE);
                lockedImageView.setVisibility(View.GONE);
                smallLockedImageView.setImageResource(ThemeHelper.getSmallLockIcon(displayColor));
                smallLockedImageView.setVisibility(View.VISIBLE);
            } else {
                lockedBodyImageView.setVisibility(View.GONE);
                lockedImageView.setVisibility(View.GONE);
                smallLockedImageView.setVisibility(View.GONE);
            }
        } else if (layout == Layout.List || layout == Layout.StaggeredGrid) {
            if (locked) {
                bodyTextView.setVisibility(View.GONE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
                lockedBodyImageView.setImageResource(ThemeHelper.getLockIcon(displayColor));
                lockedBodyImageView.setVisibility(View.VISIBLE);
                lockedImageView.setVisibility(View.GONE);
                smallLockedImageView.setVisibility(View.GONE);
            } else {
                lockedBodyImageView.setVisibility(View.GONE);
                lockedImageView.setVisibility(View.GONE);
                smallLockedImageView.setVisibility(View.GONE);
            }
        } else {
            if (locked) {
                bodyTextView.setVisibility(View.GONE);
                collageSingleLineTextView.setVisibility(View.GONE);
                collageView.setVisibility(View.GONE);
                lockedBodyImageView.setVisibility(View.GONE);
                lockedImageView.setImageResource(ThemeHelper.getLockIcon(displayColor));
                lockedImageView.setVisibility(View.VISIBLE);
                smallLockedImageView.setVisibility(View.GONE);
            } else {
                lockedBodyImageView.setVisibility(View.GONE);
                lockedImageView.setVisibility(View.GONE);
                smallLockedImageView.setVisibility(View.GONE);
            }
        }

        // Rich text is built only for views that end up visible.
        if (bodyTextView.getVisibility() == View.VISIBLE) {
            // The body is built from the display color, so its spans match the card background.
            if (showsMultiLineBody(layout, listViewRow)) {
                bodyTextView.setText(plainNote.getPlainBodyAsRichText(host.getContext(), displayColor), TextView.BufferType.SPANNABLE);
            } else {
                bodyTextView.setText(plainNote.getPlainBodyAsRichTextForSingleLine(host.getContext(), displayColor), TextView.BufferType.SPANNABLE);
            }
            // A checklist body is never struck through, even when the note is checked, and uses
            // the title color. Other checked notes get strike-through and the dimmer color.
            if (plainNote.getType() == PlainNote.Type.Checklist) {
                bodyTextView.setPaintFlags(bodyTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                bodyTextView.setTextColor(titleColor);
            } else if (checked) {
                bodyTextView.setPaintFlags(bodyTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                bodyTextView.setTextColor(subtitleColor);
            } else {
                bodyTextView.setPaintFlags(bodyTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                bodyTextView.setTextColor(titleColor);
            }
        }
        // The collage's companion text always uses the single-line rich text and follows the same
        // checklist and checked rules as the body.
        if (collageSingleLineTextView.getVisibility() == View.VISIBLE) {
            collageSingleLineTextView.setText(plainNote.getPlainBodyAsRichTextForSingleLine(host.getContext(), displayColor), TextView.BufferType.SPANNABLE);
            if (plainNote.getType() == PlainNote.Type.Checklist) {
                collageSingleLineTextView.setPaintFlags(collageSingleLineTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                collageSingleLineTextView.setTextColor(titleColor);
            } else if (checked) {
                collageSingleLineTextView.setPaintFlags(collageSingleLineTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                collageSingleLineTextView.setTextColor(subtitleColor);
            } else {
                collageSingleLineTextView.setPaintFlags(collageSingleLineTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                collageSingleLineTextView.setTextColor(titleColor);
            }
        }
        // The scroll view wrapping the collage mirrors the collage's visibility, so a hidden
        // collage leaves no empty container.
        collageScrollView.setVisibility(collageView.getVisibility());
        if (collageView.getVisibility() == View.VISIBLE) {
            // Attachments are reassigned only when the list differs by equals, so rebinding the
            // same note does not reload the collage.
            if (!collageView.getAttachments().equals(attachments)) {
                collageView.setAttachments(attachments);
            }
            ViewGroup.MarginLayoutParams collageLayoutParams = (ViewGroup.MarginLayoutParams) collageView.getLayoutParams();
            // The collage gets an 11dp gap when body text follows it. Otherwise it gets a -1dp
            // margin so it reaches slightly past the body's bottom edge.
            if (bodyTextView.getVisibility() == View.VISIBLE) {
                collageLayoutParams.setMargins(collageLayoutParams.leftMargin, collageLayoutParams.topMargin, collageLayoutParams.rightMargin, bodyBottomMargin);
            } else {
                collageLayoutParams.setMargins(collageLayoutParams.leftMargin, collageLayoutParams.topMargin, collageLayoutParams.rightMargin, -lineOffset);
            }
        }

        // A non-null is_selected tag, set by onItemSelected and removed by onItemClear, keeps an
        // unselected card in the selected state across a rebind. The hollow check circle is hidden
        // in every case here.
        if (selected) {
            viewHolder.itemView.setSelected(true);
            checkCircleImageView.setVisibility(View.GONE);
            solidCheckCircleImageView.setVisibility(View.VISIBLE);
        } else {
            if (viewHolder.itemView.getTag(R.id.is_selected) != null) {
                viewHolder.itemView.setSelected(true);
            } else {
                viewHolder.itemView.setSelected(false);
            }
            checkCircleImageView.setVisibility(View.GONE);
            solidCheckCircleImageView.setVisibility(View.GONE);
        }

        // The host can also report a position as selected, which shows the solid check even when
        // the local selection lacks it.
        if (host.isItemSelected(this, position)) {
            checkCircleImageView.setVisibility(View.GONE);
            solidCheckCircleImageView.setVisibility(View.VISIBLE);
        }

        if (plainNote.isPinned()) {
            pinImageView.setVisibility(View.VISIBLE);
        } else {
            pinImageView.setVisibility(View.GONE);
        }

        // The attachment and mic icons are tinted for the display color. Grid and CompactGrid may
        // hide them again further down.
        if (note.getAttachments().isEmpty()) {
            attachmentImageView.setVisibility(View.GONE);
        } else {
            attachmentImageView.setImageResource(ThemeHelper.getAttachIcon(displayColor));
            attachmentImageView.setVisibility(View.VISIBLE);
        }

        if (note.getRecordings().isEmpty()) {
            micImageView.setVisibility(View.GONE);
        } else {
            micImageView.setImageResource(ThemeHelper.getMicIcon(displayColor));
            micImageView.setVisibility(View.VISIBLE);
        }

        // With an active date from the host (above 0), ReminderUtils combines that date with the
        // note's reminder timestamp, and the alarm icon shows only when the result is not before
        // now. Otherwise ReminderUtils.isReminderPending decides.
        long currentTimestamp = System.currentTimeMillis();
        long activeDateTimestamp = host.getActiveDateTimestamp(this);
        if (activeDateTimestamp > 0) {
            PlainNote notePlainNote = note.getPlainNote();
            long reminderTimestamp = notePlainNote.getReminderTimestamp();
            if (reminderTimestamp > 0) {
                long combinedDateTime = ReminderUtils.combineDateAndTime(activeDateTimestamp, reminderTimestamp);
                if (ReminderUtils.isNotBefore(combinedDateTime, currentTimestamp)) {
                    reminderImageView.setImageResource(ThemeHelper.getAlarmIcon(displayColor));
                    reminderImageView.setVisibility(View.VISIBLE);
                } else {
                    reminderImageView.setVisibility(View.GONE);
                }
            } else {
                reminderImageView.setVisibility(View.GONE);
            }
        } else {
            if (ReminderUtils.isReminderPending(note)) {
                reminderImageView.setImageResource(ThemeHelper.getAlarmIcon(displayColor));
                reminderImageView.setVisibility(View.VISIBLE);
            } else {
                reminderImageView.setVisibility(View.GONE);
            }
        }

        // The timestamp text needs a reminder timestamp above 0. TIME shows the formatted reminder
        // time. Both ACTIVE modes show the reminder's active timestamp only when it is not before
        // now, and add the time only in ACTIVE_DATE_AND_TIME.
        long reminderTimestamp = plainNote.getReminderTimestamp();
        if (reminderTimestamp > 0) {
            NoteListView.ReminderDisplayMode reminderDisplayMode = host.getReminderDisplayMode();
            switch (reminderDisplayMode) {
                case GONE:
                    reminderTimestampTextView.setVisibility(View.GONE);
                    break;
                case TIME:
                    reminderTimestampTextView.setText(AppUtils.formatTime(reminderTimestamp));
                    reminderTimestampTextView.setTextColor(subtitleColor);
                    reminderTimestampTextView.setVisibility(View.VISIBLE);
                    break;
                case ACTIVE_DATE_AND_TIME:
                case ACTIVE_DATE_OR_TIME: {
                    long activeTimestamp = plainNote.getReminderActiveTimestamp();
                    if (ReminderUtils.isNotBefore(activeTimestamp, currentTimestamp)) {
                        // This flag is passed as the last argument to formatRelativeDate; it is
                        // true for every layout except List and CompactList.
                        boolean absoluteDates = layout != Layout.List && layout != Layout.CompactList;
                        boolean preferRelativeDate = true;
                        boolean appendTime = reminderDisplayMode == NoteListView.ReminderDisplayMode.ACTIVE_DATE_AND_TIME;
                        reminderTimestampTextView.setText(AppUtils.formatRelativeDate(activeTimestamp, appendTime, preferRelativeDate, absoluteDates));
                        reminderTimestampTextView.setTextColor(subtitleColor);
                        reminderTimestampTextView.setVisibility(View.VISIBLE);
                    } else {
                        reminderTimestampTextView.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    AppUtils.requireTrue(false);
            }
        } else {
            reminderTimestampTextView.setVisibility(View.GONE);
        }

        // The bottom row shows only when the label or the timestamp is VISIBLE; an INVISIBLE label
        // does not keep it.
        if (labelTextView.getVisibility() == View.VISIBLE || reminderTimestampTextView.getVisibility() == View.VISIBLE) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        // The body layout shows if any of its four children ended up visible, including the
        // in-body lock.
        if (bodyTextView.getVisibility() == View.VISIBLE
                || collageSingleLineTextView.getVisibility() == View.VISIBLE
                || collageView.getVisibility() == View.VISIBLE
                || lockedBodyImageView.getVisibility() == View.VISIBLE
                ) {
            bodyLayout.setVisibility(View.VISIBLE);
        } else {
            bodyLayout.setVisibility(View.GONE);
        }

        // Height and relative rules are set last because they depend on the final body visibility.
        // Grid and CompactGrid use the cached column width as the card height, giving square
        // cards; StaggeredGrid and the lists wrap their content.
        ViewGroup.LayoutParams itemViewLayoutParams = viewHolder.itemView.getLayoutParams();
        boolean haveBodyLayout = (bodyLayout.getVisibility() == View.VISIBLE);
        if (layout == Layout.Grid) {
            // Grid keeps one of the two icons: when the mic is shown, the attachment icon is
            // dropped.
            if (micImageView.getVisibility() == View.VISIBLE) {
                attachmentImageView.setVisibility(View.GONE);
            }
            itemViewLayoutParams.height = getGridItemWidth(layout);
            setBodyRules((RelativeLayout.LayoutParams) headerLayout.getLayoutParams(), haveBodyLayout);
            setHeaderBelowRules((RelativeLayout.LayoutParams) bodyLayout.getLayoutParams());
            setBottomAlignedRules((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams());
        } else if (layout == Layout.CompactGrid) {
            // CompactGrid drops the attachment, mic and reminder icons, leaving only the lock and
            // pin icons possible.
            attachmentImageView.setVisibility(View.GONE);
            micImageView.setVisibility(View.GONE);
            reminderImageView.setVisibility(View.GONE);
            itemViewLayoutParams.height = getGridItemWidth(layout);
            setBodyRules((RelativeLayout.LayoutParams) headerLayout.getLayoutParams(), haveBodyLayout);
            setHeaderBelowRules((RelativeLayout.LayoutParams) bodyLayout.getLayoutParams());
            setBottomAlignedRules((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams());
        } else if (layout == Layout.StaggeredGrid) {
            if (micImageView.getVisibility() == View.VISIBLE) {
                attachmentImageView.setVisibility(View.GONE);
            }
            itemViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setTopAlignedRules((RelativeLayout.LayoutParams) headerLayout.getLayoutParams());
            setHeaderTopRules((RelativeLayout.LayoutParams) bodyLayout.getLayoutParams());
            setBottomLayoutRules((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams(), haveBodyLayout);
        } else {
            // Any layout reaching this branch must be List or CompactList.
            AppUtils.requireTrue(layout == Layout.List || layout == Layout.CompactList);
            itemViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setTopAlignedRules((RelativeLayout.LayoutParams) headerLayout.getLayoutParams());
            setHeaderTopRules((RelativeLayout.LayoutParams) bodyLayout.getLayoutParams());
            setBottomLayoutRules((RelativeLayout.LayoutParams) bottomLayout.getLayoutParams(), haveBodyLayout);
        }

        // The icon row is hidden only when all five icons are GONE. It is checked after the
        // per-layout hiding above, so that hiding is taken into account.
        boolean iconLayoutHidden = (smallLockedImageView.getVisibility() == View.GONE
                && attachmentImageView.getVisibility() == View.GONE
                && micImageView.getVisibility() == View.GONE
                && reminderImageView.getVisibility() == View.GONE
                && pinImageView.getVisibility() == View.GONE);
        if (iconLayoutHidden) {
            iconLayout.setVisibility(View.GONE);
        } else {
            iconLayout.setVisibility(View.VISIBLE);
        }

        // The header keeps its 12dp bottom margin only when a body or bottom row follows it;
        // otherwise the margin is 0 so the card ends at the title.
        ViewGroup.MarginLayoutParams headerLayoutParams = (ViewGroup.MarginLayoutParams) headerLayout.getLayoutParams();
        if (bottomLayout.getVisibility() == View.GONE && bodyLayout.getVisibility() == View.GONE) {
            headerLayoutParams.setMargins(headerLayoutParams.leftMargin, headerLayoutParams.topMargin, headerLayoutParams.rightMargin, 0);
        } else {
            headerLayoutParams.setMargins(headerLayoutParams.leftMargin, headerLayoutParams.topMargin, headerLayoutParams.rightMargin, headerBottomMargin);
        }

        // For the host's current note, the host is cleared first, so later binds of this note take
        // the plain path. The card then gets the animated background in the current note's color.
        // Every other card has its existing background recolored in place.
        if (isCurrent) {
            host.setCurrentNote(null);
            applyCardBackground(holder.itemView, currentNote.getPlainNote().getColor());
        } else {
            applyBackground(holder.itemView, color);
        }
    }

    @Override
    public void dismissItem(int position) {
    }

    /**
     * Positions are checked against the whole sectioned adapter. A move is refused unless
     * sectionedAdapter.getSectionForPosition(fromPosition) is this section, and a refused move returns false.
     */
    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        // Only the source position is checked for ownership; toPosition just has to fall within
        // the adapter's item count.
        SectionedRecyclerViewAdapter sectionedAdapter = host.getSectionedAdapter();
        if (fromPosition < 0 || toPosition < 0) {
            return false;
        }
        int size = sectionedAdapter.getItemCount();
        if (fromPosition >= size || toPosition >= size) {
            return false;
        }
        if (sectionedAdapter.getSectionForPosition(fromPosition) != this) {
            return false;
        }
        // The listener receives adapter positions, not positions within the section.
        host.getItemListener().onItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Shows the animated card first. When the animated drawable reports it has loaded, the
     * callback swaps in the tinted selector from createCardBackground; if that returns null, the
     * animated drawable stays.
     */
    private void applyCardBackground(View view, final int color) {
        final AnimatedCardDrawable animatedCardDrawable = new AnimatedCardDrawable(createAnimatedCardBackground(color));
        animatedCardDrawable.setOnLoadedCallback(() -> {
            final Drawable realDrawable = createCardBackground(color);
            if (realDrawable == null) {
                return;
            }
            if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                view.setBackground(realDrawable);
            } else {
                view.setBackgroundDrawable(realDrawable);
            }
        });
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
            view.setBackground(animatedCardDrawable);
        } else {
            view.setBackgroundDrawable(animatedCardDrawable);
        }
        // Fade durations come from config_mediumAnimTime and are only set from Honeycomb on.
        // start() runs after the drawable is attached to the view.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            animatedCardDrawable.setEnterFadeDuration(mediumAnimTime);
            animatedCardDrawable.setExitFadeDuration(mediumAnimTime);
        }
        animatedCardDrawable.start();
    }

    /**
     * From Lollipop on, the drawable must be a RippleDrawable whose card_selector_for_ripple layer
     * is a StateListDrawable. Before that, the drawable itself must be a StateListDrawable.
     * Anything else, including null, is left as it is.
     */
    private void tintCardDrawable(Drawable drawable, int color) {
        StateListDrawable stateListDrawable = null;
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            if (drawable instanceof RippleDrawable) {
                RippleDrawable ripple = (RippleDrawable) drawable;
                stateListDrawable = (StateListDrawable) ripple.findDrawableByLayerId(R.id.card_selector_for_ripple);
            }
        } else {
            if (drawable instanceof StateListDrawable) {
                stateListDrawable = (StateListDrawable) drawable;
            }
        }

        if (stateListDrawable == null) {
            return;
        }

        // The children array can be longer than the child count, so the last state is found
        // through getChildCount()-1 and not through the array length.
        DrawableContainer.DrawableContainerState drawableState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
        Drawable[] childDrawables = drawableState.getChildren();
        // Only the last state of the selector is tinted.
        Drawable lastDrawable = childDrawables[drawableState.getChildCount() - 1];
        // Only a LayerDrawable child with a GradientDrawable card_shape layer is recolored; other
        // shapes keep their colors.
        if (lastDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) lastDrawable;

            Drawable shapeDrawable = layerDrawable.findDrawableByLayerId(R.id.card_shape);
            if (shapeDrawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) shapeDrawable;
                gradientDrawable.setColor(color);
            }
        }
    }

    /**
     * Recolors whatever background the view already has; a background that tintCardDrawable does
     * not recognise is left unchanged.
     */
    private void applyBackground(View view, int color) {
        Drawable drawable = view.getBackground();
        tintCardDrawable(drawable, color);
    }

    /**
     * Looks up every child view once, and applies text sizes and typefaces from ThemeHelper and
     * FontCatalog when the holder is created, so those settings only reach newly created holders.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHolder {

        final RelativeLayout headerLayout;
        final TextView titleTextView;
        final LinearLayout bodyLayout;
        final ScrollView collageScrollView;
        final TextView collageSingleLineText;
        final CollageView collageView;
        final EllipsizeTextView bodyTextView;
        final ImageView lockedBodyImage;
        final ImageView lockedImage;
        final ImageView checkCircleImage;
        final ImageView solidCheckCircleImage;
        final LinearLayout iconLayout;
        final ImageView smallLockedImage;
        final ImageView attachmentImage;
        final ImageView micImage;
        final ImageView reminderImage;
        final ImageView pinImage;
        final RelativeLayout bottomLayout;
        final TextView labelText;
        final TextView reminderTimestampText;

        ItemViewHolder(View view) {
            super(view);
            headerLayout = (RelativeLayout) view.findViewById(R.id.header_relative_layout);
            titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            bodyLayout = (LinearLayout) view.findViewById(R.id.body_linear_layout);

            collageScrollView = (ScrollView) view.findViewById(R.id.collage_scroll_view);
            collageSingleLineText = (TextView) view.findViewById(R.id.single_line_text_view_for_collage_view);
            collageView = (CollageView) view.findViewById(R.id.collage_view);

            bodyTextView = (EllipsizeTextView) view.findViewById(R.id.body_text_view);
            lockedBodyImage = (ImageView) view.findViewById(R.id.locked_image_view_in_body);
            lockedImage = (ImageView) view.findViewById(R.id.locked_image_view);
            checkCircleImage = (ImageView) view.findViewById(R.id.check_circle_image_view);
            solidCheckCircleImage = (ImageView) view.findViewById(R.id.solid_check_circle_image_view);
            iconLayout = (LinearLayout) view.findViewById(R.id.icon_linear_layout);
            smallLockedImage = (ImageView) view.findViewById(R.id.small_locked_image_view);
            attachmentImage = (ImageView) view.findViewById(R.id.attachment_image_view);
            micImage = (ImageView) view.findViewById(R.id.mic_image_view);
            reminderImage = (ImageView) view.findViewById(R.id.reminder_image_view);
            pinImage = (ImageView) view.findViewById(R.id.pin_image_view);
            bottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_relative_layout);
            labelText = (TextView) view.findViewById(R.id.label_text_view);
            reminderTimestampText = (TextView) view.findViewById(R.id.reminder_timestamp_text_view);

            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeHelper.getTitleTextSize());
            collageSingleLineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeHelper.getListTextSize());
            bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeHelper.getListTextSize());

            AppUtils.setTypeface(titleTextView, FontCatalog.getTitleTypeface());
            AppUtils.setTypeface(collageSingleLineText, FontCatalog.getBodyTypeface());
            AppUtils.setTypeface(bodyTextView, FontCatalog.getBodyTypeface());
            AppUtils.setTypeface(labelText, AppUtils.roboto);
            AppUtils.setTypeface(reminderTimestampText, AppUtils.roboto);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view's adapter position is checked against the adapter size before use.
                    // Out-of-range values, such as -1 for a view no longer bound, are logged and
                    // the click is dropped.
                    int adapterPosition = host.getRecyclerView().getChildAdapterPosition(view);
                    SectionedRecyclerViewAdapter sectionedAdapter = host.getSectionedAdapter();
                    int size = sectionedAdapter.getItemCount();
                    if (adapterPosition < 0 || adapterPosition >= size) {
                        AppUtils.logEvent("ItemViewHolder", "fatal", adapterPosition + ">=" + size);
                        return;
                    }
                    int position = sectionedAdapter.getPositionInSection(adapterPosition);
                    // In selection mode the card is updated in place without a rebind: selected
                    // state, solid check and text colors. The item listener is told about every
                    // valid click, whether or not selection mode is on.
                    if (host.isSelectionMode()) {
                        toggleSelection(position);
                        boolean selected = selection.get(position, false);
                        view.setSelected(selected);
                        checkCircleImage.setVisibility(View.GONE);
                        solidCheckCircleImage.setVisibility(selected ? View.VISIBLE : View.GONE);
                        updateTextColors(position, selected);
                    }
                    host.getItemListener().onItemClicked(NoteSection.this, view, position);
                }
            });

            // The long-click handler is added only if the host supports long clicks when the
            // holder is created.
            if (host.isLongClickSupported()) {
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int adapterPosition = host.getRecyclerView().getChildAdapterPosition(view);
                        SectionedRecyclerViewAdapter sectionedAdapter = host.getSectionedAdapter();
                        int size = sectionedAdapter.getItemCount();
                        if (adapterPosition < 0 || adapterPosition >= size) {
                            AppUtils.logEvent("ItemViewHolder (isLongClickSupported)", "fatal", adapterPosition + ">=" + size);
                            return true;
                        }
                        int position = sectionedAdapter.getPositionInSection(adapterPosition);
                        // A long click toggles selection whether or not selection mode is on. It
                        // always returns true, which consumes the event, even for an out-of-range
                        // position.
                        toggleSelection(position);
                        boolean selected = selection.get(position, false);
                        view.setSelected(selected);
                        checkCircleImage.setVisibility(View.GONE);
                        solidCheckCircleImage.setVisibility(selected ? View.VISIBLE : View.GONE);
                        updateTextColors(position, selected);
                        host.getItemListener().onItemLongClicked(NoteSection.this, view, position);
                        return true;
                    }
                });
            }
        }

        /**
         * Repeats the coloring rules of onBindItemViewHolder for a new selected state. Checklist
         * text is rebuilt because its rich text is built for one color; other notes only change
         * text color. Body and companion text are updated even if they are hidden.
         */
        private void updateTextColors(int position, boolean selected) {
            PlainNote plainNote = getNotes().get(position).getPlainNote();
            final boolean checked = plainNote.isChecked();
            int color;
            if (selected) {
                color = selectedColor;
            } else {
                color = plainNote.getColor();
            }
            final int titleColor = ThemeHelper.getPrimaryTextColor(color);
            final int subtitleColor = ThemeHelper.getSecondaryTextColor(color);
            if (checked) {
                titleTextView.setTextColor(subtitleColor);
            } else {
                titleTextView.setTextColor(titleColor);
            }
            if (plainNote.getType() == PlainNote.Type.Checklist) {
                CharSequence singleLineText = plainNote.getPlainBodyAsRichTextForSingleLine(host.getContext(), color);
                collageSingleLineText.setText(singleLineText, TextView.BufferType.SPANNABLE);
                // The body text follows the same single-line or multi-line choice as binding,
                // using the current layout and row setting.
                if (showsMultiLineBody(WeNoteOptions.INSTANCE.getLayout(host.getLayoutType()), WeNoteOptions.getListViewRow())) {
                    SpannableStringBuilder spannableStringBuilder = plainNote.getPlainBodyAsRichText(host.getContext(), color);
                    bodyTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                } else {
                    bodyTextView.setText(singleLineText, TextView.BufferType.SPANNABLE);
                }
                collageSingleLineText.setTextColor(titleColor);
                bodyTextView.setTextColor(titleColor);
            } else if (checked) {
                collageSingleLineText.setTextColor(subtitleColor);
                bodyTextView.setTextColor(subtitleColor);
            } else {
                collageSingleLineText.setTextColor(titleColor);
                bodyTextView.setTextColor(titleColor);
            }
            labelText.setTextColor(subtitleColor);
            reminderTimestampText.setTextColor(subtitleColor);

            // Every icon is set again for the new color, whether or not it is visible.
            smallLockedImage.setImageResource(ThemeHelper.getSmallLockIcon(color));
            lockedBodyImage.setImageResource(ThemeHelper.getLockIcon(color));
            lockedImage.setImageResource(ThemeHelper.getLockIcon(color));
            attachmentImage.setImageResource(ThemeHelper.getAttachIcon(color));
            micImage.setImageResource(ThemeHelper.getMicIcon(color));
            reminderImage.setImageResource(ThemeHelper.getAlarmIcon(color));
        }

        /**
         * Runs when the ItemTouchHolder interaction on this card ends. It removes the drag tag and
         * notifies the listener. Outside selection mode it fully deselects the card; in selection
         * mode it keeps the selected look only if the position is in the selection.
         */
        @Override
        public void onItemClear() {
            itemView.setTag(R.id.is_selected, null);
            host.getItemListener().onSelectionCleared();
            if (!host.isSelectionMode()) {
                itemView.setSelected(false);
                checkCircleImage.setVisibility(View.GONE);
                solidCheckCircleImage.setVisibility(View.GONE);
            } else {
                // Converts the holder's adapter position to an in-section position so it can be
                // looked up in the selection.
                int adapterPosition = getAdapterPosition();
                int position = host.getSectionedAdapter().getPositionInSection(adapterPosition);
                boolean selected = selection.get(position, false);
                if (!selected) {
                    itemView.setSelected(false);
                }
            }
        }

        /**
         * Marks the card selected and tags it, so a rebind during the interaction keeps it
         * selected.
         */
        @Override
        public void onItemSelected() {
            itemView.setSelected(true);
            itemView.setTag(R.id.is_selected, true);
        }

    }

    /**
     * lastLayout records the layout seen at the previous bind, so onBindHeaderViewHolder can tell
     * when it switches into StaggeredGrid.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView headerText;
        public Layout lastLayout;

        public HeaderViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.header_text_view);
            AppUtils.setTypeface(headerText, AppUtils.robotoMedium);
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            // The pre-draw listener is registered once, when the holder is created, not on each
            // bind.
            viewTreeObserver.addOnPreDrawListener(new HeaderTextListener(this, NoteSection.this, view));
        }

    }

    /**
     * Holds the spacer view whose height onBindFooterViewHolder sets, plus the last bound layout
     * for the StaggeredGrid switch check.
     */
    class SpacerViewHolder extends RecyclerView.ViewHolder {

        public final View spacerView;
        public Layout lastLayout;

        public SpacerViewHolder(View view) {
            super(view);
            spacerView = view.findViewById(R.id.view);
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new SpacerViewListener(this, NoteSection.this, view));
        }

    }

    /**
     * Used for the empty-state row. The host's footer click listener is read once at creation;
     * when it is null, the container is made not clickable.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout container;
        public final ImageView icon;
        public final TextView label;

        public FooterViewHolder(View view) {
            super(view);
            container = (LinearLayout) view.findViewById(R.id.linear_layout);
            icon = (ImageView) view.findViewById(R.id.image_view);
            label = (TextView) view.findViewById(R.id.text_view);
            AppUtils.setTypeface(label, AppUtils.robotoMedium);

            View.OnClickListener footerClickListener = host.getFooterClickListener();
            if (footerClickListener == null) {
                container.setClickable(false);
            } else {
                container.setClickable(true);
                container.setOnClickListener(footerClickListener);
            }
        }

    }

}
