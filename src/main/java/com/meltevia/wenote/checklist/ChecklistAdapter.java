/*
 * Two instances of this section, one unchecked and one checked, share the fragment's sectioned
 * RecyclerView. Each one rebuilds its rows from the fragment's split lists, filtered by
 * visibility, every time it counts or binds. Typing writes straight into the bound Checklist.
 * Checking, moving, adding, deleting and collapsing change the fragment's full list, then call
 * splitChecklists and refreshChecklists so that both sections rebind. Focus is handed over through
 * a pending item: a caller sets it, makes the row rebind, and bind applies the selection. Editing
 * controls work only when isEditable holds.
 */
package com.meltevia.wenote.checklist;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.CollageView;
import com.meltevia.wenote.gesture.DoubleTapListener;
import com.meltevia.wenote.recyclerview.ItemAdapter;
import com.meltevia.wenote.recyclerview.ItemTouchHolder;
import com.meltevia.wenote.ui.Focused;
import com.meltevia.wenote.ui.FocusedInfo;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

/**
 * One section of the checklist editor: the unchecked items (header: the attachments, footer:
 * "add item") or the checked items (header: their count, which collapses and expands them). Rows
 * edit the Checklist objects of the fragment's note in place.
 */
public class ChecklistAdapter extends StatelessSection implements ItemAdapter {
    private final NewChecklistFragment fragment;
    /**
     * Chooses the list read, the header layout and the header holder type, which must all agree.
     */
    private final boolean checked;

    /**
     * The item to focus when its row is bound next, and the selection to put there.
     */
    private Checklist pendingFocusChecklist;
    private Focused pendingFocused;

    public ChecklistAdapter(NewChecklistFragment fragment, boolean checked) {
        // The header layout chosen here must match the holder that getHeaderViewHolder builds for
        // the same flag.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.checklist_item_section)
                .headerResourceId(checked
                        ? R.layout.checklist_checked_header_section
                        : R.layout.checklist_attachment_header_section)
                .footerResourceId(R.layout.checklist_add_item_section)
                .build());
        this.fragment = fragment;
        this.checked = checked;
    }

    /**
     * The items that have rows: checked items are hidden while their section is collapsed.
     */
    static List<Checklist> visibleItems(List<Checklist> checklists) {
        // A new list on each call, so the caller's list is never changed by filtering.
        List<Checklist> result = new ArrayList<>(checklists.size());
        for (Checklist checklist : checklists) {
            if (checklist.isVisible()) {
                result.add(checklist);
            }
        }
        return result;
    }

    private List<Checklist> getItems() {
        return visibleItems(checked ? fragment.getCheckedItems() : fragment.getUncheckedItems());
    }

    /**
     * Items are matched by reference rather than equals, so the exact object is found even when
     * another item has equal fields.
     */
    private static int indexOf(List<Checklist> checklists, Checklist checklist) {
        for (int i = 0, size = checklists.size(); i < size; i++) {
            if (checklists.get(i) == checklist) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Editing needs both the non-light theme and a ready activity; the light theme alone also
     * disables the check box and text in bind.
     */
    private boolean isEditable() {
        return !fragment.isLightTheme() && fragment.isActivityReady();
    }

    @Override
    public int getContentItemsTotal() {
        // Recomputed on each call, so the count matches the list that onBindItemViewHolder
        // indexes.
        return getItems().size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(getItems().get(position));
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        if (checked) {
            return new CheckedHeaderViewHolder(view);
        }
        return new AttachmentHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof CheckedHeaderViewHolder) {
            CheckedHeaderViewHolder headerViewHolder = (CheckedHeaderViewHolder) holder;
            HeaderInfo headerInfo = fragment.getHeaderInfo();
            headerViewHolder.textView.setText(headerInfo.getText());
            headerViewHolder.textView.setTextColor(secondaryTextColor());
            // Rotation 0 when the checked items are shown, and -90 when they are collapsed.
            headerViewHolder.expandImageView.setRotation(headerInfo.isItemVisible() ? 0f : -90f);
        } else {
            ((AttachmentHeaderViewHolder) holder).collageView.setAttachments(fragment.getAttachments());
        }
    }

    @Override
    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }

    @Override
    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        footerViewHolder.textView.setTextColor(secondaryTextColor());
        // INVISIBLE rather than GONE, so the footer keeps its space when editing is off.
        footerViewHolder.itemView.setVisibility(isEditable() ? View.VISIBLE : View.INVISIBLE);
    }

    private int noteColor() {
        return fragment.getNote().getPlainNote().getColor();
    }

    private int primaryTextColor() {
        return ThemeHelper.getPrimaryTextColor(noteColor());
    }

    private int secondaryTextColor() {
        return ThemeHelper.getSecondaryTextColor(noteColor());
    }

    /**
     * Focuses the item's text with the given selection once its row is bound. The caller rebinds
     * the row (a new version and a refresh).
     */
    public void focusChecklist(Checklist checklist, Focused focused) {
        // Only one focus is pending per section; a second call replaces the first.
        pendingFocusChecklist = checklist;
        pendingFocused = focused;
    }

    /**
     * Focuses the item at this position of the section.
     */
    public void focusPosition(int position, Focused focused) {
        List<Checklist> items = getItems();
        // An out-of-range position is ignored, with no focus and no version change.
        if (position < 0 || position >= items.size()) {
            return;
        }
        Checklist checklist = items.get(position);
        focusChecklist(checklist, focused);
        // The version bump makes the row rebind, so bind can apply the focus; the caller still
        // triggers the refresh.
        checklist.increaseVersion();
    }

    public void clearFocus() {
        pendingFocusChecklist = null;
        pendingFocused = null;
    }

    /**
     * The focused row of this section and its selection, or null when none has focus.
     */
    public FocusedInfo getFocusedInfo() {
        RecyclerView recyclerView = fragment.getRecyclerView();
        if (recyclerView == null) {
            return null;
        }
        // Only attached child rows are examined, which is where a focused EditText can be.
        for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (!(holder instanceof ItemViewHolder)) {
                continue;
            }
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Both sections share one RecyclerView, so rows belonging to the other section are
            // skipped.
            if (itemViewHolder.adapter() != this || !itemViewHolder.editText.isFocused()) {
                continue;
            }
            int position = getItems().indexOf(itemViewHolder.checklist);
            if (position < 0) {
                return null;
            }
            // The position counts only visible items of this section, matching what focusPosition
            // expects.
            return FocusedInfo.newInstance(
                    checked ? FocusedInfo.Type.CheckedSection : FocusedInfo.Type.UncheckedSection,
                    position,
                    Focused.newInstance(itemViewHolder.editText.getSelectionStart(),
                            itemViewHolder.editText.getSelectionEnd()));
        }
        return null;
    }

    /**
     * Content index in this section of the row at the adapter position, or -1 when the row is not
     * one of this section's items.
     */
    private int itemIndex(int adapterPosition) {
        SectionedRecyclerViewAdapter adapter = fragment.getSectionIndexer();
        // Positions outside the adapter, such as NO_POSITION (-1) during a drag, are rejected
        // before the indexer is asked.
        if (adapterPosition < 0 || adapterPosition >= adapter.getItemCount()) {
            return -1;
        }
        // Headers, footers and the other section's rows are not content items of this section.
        if (adapter.getSectionForPosition(adapterPosition) != this
                || adapter.getSectionItemViewType(adapterPosition) != SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_LOADED) {
            return -1;
        }
        return adapter.getPositionInSection(adapterPosition);
    }

    @Override
    public boolean moveItem(int fromPosition, int toPosition) {
        int from = itemIndex(fromPosition);
        int to = itemIndex(toPosition);
        // A drag onto a header, a footer or the other section is refused by returning false.
        if (from < 0 || to < 0) {
            return false;
        }
        List<Checklist> items = getItems();
        Checklist moving = items.get(from);
        Checklist target = items.get(to);
        List<Checklist> checklists = fragment.getChecklists();
        // Positions are turned into indices in the full list, which also holds the other section's
        // items and hidden items. For example, in [A, B, C], moving A onto C removes index 0 and
        // inserts at 2, giving [B, C, A]; moving C onto A gives [C, A, B].
        int fromIndex = indexOf(checklists, moving);
        int toIndex = indexOf(checklists, target);
        checklists.remove(fromIndex);
        checklists.add(toIndex, moving);
        // The section lists are rebuilt from the reordered full list before the refresh reads
        // them.
        fragment.splitChecklists();
        fragment.refreshChecklists();
        return true;
    }

    @Override
    public void dismissItem(int position) {
        int index = itemIndex(position);
        if (index < 0) {
            return;
        }
        // The item is looked up before the refresh, while the position still matches the current
        // rows.
        fragment.removeChecklist(getItems().get(index));
        fragment.refreshChecklists();
        fragment.notifyActivityRefresh();
    }

    private void addItemAfter(Checklist checklist, String text) {
        List<Checklist> checklists = fragment.getChecklists();
        int index = indexOf(checklists, checklist);
        // The new item is inserted right after the source in the full list and takes its checked
        // state. For example, a source at index 4 puts the new item at 5.
        Checklist newChecklist = fragment.addChecklist(index + 1, text, checklist.isChecked(), true);
        focusChecklist(newChecklist, Focused.newInstance(0, 0));
        fragment.refreshChecklists();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHolder {
        final ImageView dragHandleImageView;
        final CheckBox checkBox;
        final EditText editText;
        final ImageButton deleteImageButton;
        Checklist checklist;
        /**
         * While true, the text and check listeners ignore the changes that bind or this holder
         * make in code.
         */
        boolean binding;

        @SuppressLint("ClickableViewAccessibility")
        ItemViewHolder(View view) {
            super(view);
            dragHandleImageView = view.findViewById(R.id.drag_handle_image_view);
            checkBox = view.findViewById(R.id.checkbox);
            editText = view.findViewById(R.id.text_edit_text);
            deleteImageButton = view.findViewById(R.id.delete_image_button);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // This skips programmatic changes and any change before the first bind.
                    if (binding || checklist == null) {
                        return;
                    }
                    String text = editable.toString();
                    // Example: "milk\neggs\nbread" leaves "milk" here and starts a new item "eggs
                    // bread", because later line breaks turn into spaces. "milk\n" starts a new
                    // item with null text.
                    int newline = text.indexOf('\n');
                    if (newline < 0) {
                        checklist.setText(text);
                        return;
                    }
                    // Enter ends the item: the text after the line break starts a new item below.
                    checklist.setText(text.substring(0, newline));
                    String rest = text.substring(newline + 1).replace("\n", " ");
                    // The replace would fire this watcher again; the flag stops that re-entry.
                    binding = true;
                    editable.replace(0, editable.length(), checklist.getText());
                    binding = false;
                    // The row rebinds, so its EditText shows the cut text.
                    checklist.increaseVersion();
                    addItemAfter(checklist, rest.isEmpty() ? null : rest);
                }
            });

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // This ignores the call that setChecked makes during bind, and any change to the
                // value already stored.
                if (binding || checklist == null || checklist.isChecked() == isChecked) {
                    return;
                }
                checklist.setChecked(isChecked);
                checklist.increaseVersion();
                // The split must come before the refresh so the item moves to the other section's
                // list.
                fragment.splitChecklists();
                fragment.updateCheckedState();
                fragment.refreshChecklists();
                fragment.notifyActivityRefresh();
                fragment.refreshActivityMenu();
            });

            deleteImageButton.setOnClickListener(v -> {
                if (checklist == null) {
                    return;
                }
                fragment.removeChecklist(checklist);
                fragment.refreshChecklists();
                fragment.notifyActivityRefresh();
            });

            dragHandleImageView.setOnTouchListener((v, event) -> {
                // A drag starts on the handle's press only while editable. Returning false lets
                // the touch continue to other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEditable()) {
                    fragment.getDragStarter().onStartDrag(this);
                }
                return false;
            });
        }

        ChecklistAdapter adapter() {
            return ChecklistAdapter.this;
        }

        @SuppressLint("ClickableViewAccessibility")
        void bind(Checklist checklist) {
            this.checklist = checklist;
            binding = true;
            // Null text shows as empty.
            String text = checklist.getText() == null ? "" : checklist.getText();
            // When the text is unchanged, setText is skipped so the cursor and selection stay
            // where they are.
            if (!text.equals(editText.getText().toString())) {
                editText.setText(text);
            }
            checkBox.setChecked(checklist.isChecked());
            binding = false;

            int textColor = checklist.isChecked() ? secondaryTextColor() : primaryTextColor();
            editText.setTextColor(textColor);
            // Only the strike-through bit is set or cleared; other paint flags are left as they
            // were.
            if (checklist.isChecked()) {
                editText.setPaintFlags(editText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                editText.setPaintFlags(editText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            boolean lightTheme = fragment.isLightTheme();
            boolean editable = isEditable();
            checkBox.setEnabled(!lightTheme);
            editText.setEnabled(!lightTheme);
            // INVISIBLE keeps the row's layout the same whether or not editing is on.
            deleteImageButton.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            dragHandleImageView.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            if (!lightTheme && !editable) {
                // Read mode: a tap shows the hint, a double tap starts editing.
                editText.setOnTouchListener(new DoubleTapListener(editText,
                        fragment::closeActivity, fragment::onActivityEdit));
            } else {
                editText.setOnTouchListener(null);
            }

            // Applied only to the item the pending focus names; other rows leave it waiting.
            if (pendingFocusChecklist == checklist) {
                Focused focused = pendingFocused;
                // Cleared before focusing, so a later rebind of this row does not take focus
                // again.
                pendingFocusChecklist = null;
                pendingFocused = null;
                editText.requestFocus();
                int length = editText.length();
                // The selection is clamped to the text. With length 5, (2, 9) becomes (2, 5) and
                // (-1, -1) becomes (0, 0); null puts the cursor at the end.
                int start = focused == null ? length : Math.min(Math.max(focused.start, 0), length);
                int end = focused == null ? length : Math.min(Math.max(focused.end, start), length);
                editText.setSelection(start, end);
            }
        }

        @Override
        public void onItemSelected() {
            // The row dims while it is being dragged, and onItemClear restores it.
            itemView.setAlpha(0.7f);
        }

        @Override
        public void onItemClear() {
            itemView.setAlpha(1f);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        FooterViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.add_item_text_view);
            view.setOnClickListener(v -> {
                if (!isEditable()) {
                    return;
                }
                List<Checklist> checklists = fragment.getChecklists();
                // The footer always appends an unchecked empty item at the end of the full list,
                // then focuses it at the start.
                Checklist checklist = fragment.addChecklist(checklists.size(), null, false, true);
                focusChecklist(checklist, Focused.newInstance(0, 0));
                fragment.refreshChecklists();
            });
        }
    }

    private class CheckedHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageView expandImageView;

        CheckedHeaderViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.header_text_view);
            expandImageView = view.findViewById(R.id.expand_image_view);
            view.setOnClickListener(v -> {
                HeaderInfo headerInfo = fragment.getHeaderInfo();
                // The new state is saved in the options and applied by re-splitting, which drops
                // hidden items from the rows or brings them back.
                boolean itemVisible = !headerInfo.isItemVisible();
                headerInfo.setItemVisible(itemVisible);
                WeNoteOptions.setChecklistItemVisible(itemVisible);
                fragment.splitChecklists();
                fragment.refreshChecklists();
            });
        }
    }

    private class AttachmentHeaderViewHolder extends RecyclerView.ViewHolder {
        final CollageView collageView;

        AttachmentHeaderViewHolder(View view) {
            super(view);
            collageView = (CollageView) view;
            // The tapped image's index is passed on to the fragment.
            collageView.setCollageViewListener(index -> fragment.onImageClicked(index));
        }
    }
}
