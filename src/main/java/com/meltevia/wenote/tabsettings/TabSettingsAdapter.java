/*
 * A single section of a sectioned RecyclerView that shows one row per visible tab, plus a footer
 * for creating a new tab. A row reads its TabInfo from the fragment's filtered list by position. A
 * rename, color change, delete or drag changes the TabInfo objects, or the repository's LiveData
 * list, in place. It then calls fragment.reloadTabs to redraw, and saves through the repository
 * via fragment.postRunnable, after animations. The footer drafts a new tab in the fragment's
 * focused tab, and saving it inserts the tab into the repository's list before the write. Any tab
 * without a positive id blocks row edits until its insert finishes.
 */
package com.meltevia.wenote.tabsettings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.recyclerview.ItemAdapter;
import com.meltevia.wenote.recyclerview.ItemTouchHolder;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.List;

public class TabSettingsAdapter extends StatelessSection implements ItemAdapter {
	private final TabInfoSettingsFragment fragment;
	/**
	 * Border color from the theme attribute, and a stroke width of 1dp in pixels, used for the row
	 * color swatches.
	 */
	private int borderColor, borderWidth;

	private static SectionParameters.Builder createConfig() {
		SectionParameters.Builder builder = SectionParameters.builder();
		builder.itemResourceId(R.layout.tab_info_settings_item_section);
		builder.footerResourceId(R.layout.tab_info_settings_footer_section);
		return builder;
	}

	/**
	 * Checks the repository's full list, including Settings tabs. A tab whose id is not positive
	 * has not been stored yet.
	 */
	private boolean hasUnsavedTab() {
		List<TabInfo> tabs = fragment.getTabRepository().getTabs().getValue();
		for (TabInfo tab : tabs) {
			if (!AppUtils.isPositive(tab.getId())) return true;
		}
		return false;
	}

	@Override
	public RecyclerView.ViewHolder getItemViewHolder(View view) {
		return new TabItemHolder(view);
	}

	@Override
	public void onBindItemViewHolder(RecyclerView.ViewHolder holder_, int position_) {
		TabInfo tab = fragment.getTabs().get(position_);
		TabItemHolder holder = (TabItemHolder) holder_;
		// Stores the tab on the EditText so that TabEditAttachListener can read its focus flag
		// when the view is reattached.
		holder.nameEditText.setTag(R.id.tab_info, tab);
		// Immutable tabs show read-only text. INVISIBLE keeps the delete button's space so the row
		// layout matches the editable rows.
		if (tab.isImmutableType()) {
			holder.deleteButton.setVisibility(View.INVISIBLE);
			holder.nameEditText.setVisibility(View.GONE);
			holder.nameTextView.setVisibility(View.VISIBLE);
		} else {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.nameEditText.setVisibility(View.VISIBLE);
			holder.nameTextView.setVisibility(View.GONE);
		}
		String s = AppUtils.tabTitle(tab);
		holder.nameTextView.setText(s);
		holder.nameEditText.setText(s);
		if (tab.isFocused()) {
			holder.dragButton.setVisibility(View.GONE);
			holder.confirmButton.setVisibility(View.VISIBLE);
		} else {
			holder.dragButton.setVisibility(View.VISIBLE);
			holder.confirmButton.setVisibility(View.GONE);
			// Posted so that focus is cleared after binding finishes rather than while the
			// RecyclerView is binding.
			holder.nameEditText.post(holder.nameEditText::clearFocus);
		}
        int color = tab.getColor();
        // For a custom color, the border is drawn only when the color and the theme are both dark
        // or both light. For example, a light color in a light theme gets a border. Palette colors
        // never get a border.
        if (ThemeHelper.isNoneSet(tab.getColorIndex())) {
            if (ThemeHelper.isDarkTheme()) {
                if (ThemeHelper.isLightColor(color)) {
                    holder.setColorPreview(color, ThemeHelper.getColor(android.R.color.transparent));
                } else {
                    holder.setColorPreview(color, borderColor);
                }
            } else {
                if (ThemeHelper.isLightColor(color)) {
                    holder.setColorPreview(color, borderColor);
                } else {
                    holder.setColorPreview(color, ThemeHelper.getColor(android.R.color.transparent));
                }
            }
        } else {
            holder.setColorPreview(color, ThemeHelper.getColor(android.R.color.transparent));
        }
	}

	@Override
	public RecyclerView.ViewHolder getFooterViewHolder(View view) {
		return new AddItemHolder(view);
	}

	public TabSettingsAdapter(TabInfoSettingsFragment fragment_) {
		super(TabSettingsAdapter.createConfig().build());
		fragment = fragment_;
		Context context = fragment.getContext();
		loadBorderColor(context);
	}

	private void loadBorderColor(Context context_) {
		Context context = context_;
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		int attr;
		attr = R.attr.colorPickerBorderColor;
		theme.resolveAttribute(attr, typedValue, true);
		borderColor = typedValue.data;
		borderWidth = AppUtils.dpToPixels(1f);
	}

	/**
	 * No draft tab shows the add button. A draft tab shows the editor, focused, with the cursor at
	 * the end.
	 */
	@Override
	public void onBindFooterViewHolder(RecyclerView.ViewHolder holder_) {
		TabInfo focusedTab = fragment.getFocusedTab();
		AddItemHolder holder = (AddItemHolder) holder_;
		if (focusedTab == null) {
			holder.itemSection.setVisibility(View.GONE);
			holder.addButton.setVisibility(View.VISIBLE);
			holder.addTextView.setVisibility(View.VISIBLE);
			holder.nameEditText.clearFocus();
		} else {
			holder.itemSection.setVisibility(View.VISIBLE);
			holder.addButton.setVisibility(View.GONE);
			holder.addTextView.setVisibility(View.GONE);
			holder.nameEditText.requestFocus();
			AppUtils.moveCursorToEnd(holder.nameEditText);
			holder.setColorPreview(focusedTab.getColor());
		}
	}

	@Override
	public boolean moveItem(int fromPosition, int toPosition) {
		// Returning false refuses the drag step while an insert is pending.
		if (hasUnsavedTab()) return false;
		// Swaps the two entries inside the LiveData's own list, then redraws. The order is saved
		// only when the drag ends, in onItemClear.
		List<TabInfo> tabs = fragment.getTabRepository().getTabs().getValue();
		TabInfo tab = tabs.get(fromPosition);
		tabs.set(fromPosition, tabs.get(toPosition));
		tabs.set(toPosition, tab);
		fragment.reloadTabs();
		return true;
	}

	@Override
	public void dismissItem(int position) {
		// nothing
	}

	@Override
	public int getContentItemsTotal() {
		return fragment.getTabs().size();
	}

	private void showError(String error) {
		MainActivity activity = (MainActivity) fragment.getActivity();
		activity.showSnackbar(error, R.string.dismiss, view -> {
			activity.dismissSnackbar();
		});
	}

    /**
     * The footer layout embeds a copy of the row editor. Here the editor edits the fragment's
     * draft tab instead of a list entry, so the confirm button is always shown and the drag handle
     * is always hidden.
     */
    private class AddItemHolder extends RecyclerView.ViewHolder {
		public final ImageButton addButton;
		public final TextView addTextView;
		public final View itemSection;

		public final ImageButton deleteButton;
		public final ImageButton colorButton;
		public final EditText nameEditText;
		public final TextView nameTextView;
		public final ImageButton dragButton;
		public final ImageButton confirmButton;

		public AddItemHolder(View itemView) {
			super(itemView);
			addButton = itemView.findViewById(R.id.add_image_button);
			addTextView = itemView.findViewById(R.id.add_item_text_view);
			itemSection = itemView.findViewById(R.id.tab_info_settings_item_section);

			deleteButton = itemView.findViewById(R.id.delete_image_button);
			colorButton = itemView.findViewById(R.id.color_image_button);
			nameEditText = itemView.findViewById(R.id.edit_text);
			nameTextView = itemView.findViewById(R.id.text_view);
			dragButton = itemView.findViewById(R.id.drag_image_button);
			confirmButton = itemView.findViewById(R.id.confirm_image_button);

			dragButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);

			AppUtils.setTypeface(addTextView, FontCatalog.getTypeface());
			AppUtils.setTypeface(nameEditText, FontCatalog.getTypeface());

			// In the footer, the delete button discards the draft instead of deleting a stored
			// tab.
			deleteButton.setOnClickListener(v -> {
				cancelEdit();
				AppUtils.hideKeyboardFor(fragment);
			});
			confirmButton.setOnClickListener(v -> saveName(nameEditText));
			nameEditText.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_NULL) {
					saveName(nameEditText);
					return true;
				}
				return false;
			});
			// Losing focus, including through the clearFocus in saveName, discards the draft by
			// nulling the fragment's focused tab.
			nameEditText.setOnFocusChangeListener((v, hasFocus) -> {
				if (!hasFocus) {
					cancelEdit();
				}
			});
			addButton.setOnClickListener(v -> addNewTab());
			addTextView.setOnClickListener(v -> addNewTab());
			colorButton.setOnClickListener(v -> {
				TabInfo focused = fragment.getFocusedTab();
				// Position -1 tells onColorSelected to recolor the draft tab.
				int position = -1, color = focused.getColor();
				fragment.showColorPicker(position, color);
			});
		}

		private void addNewTab() {
			List<TabInfo> tabs = fragment.getTabs();
			// Starts from the color index after the last visible tab's, wrapping around. For
			// example, with 8 palette colors, index 7 becomes 0 and index 3 becomes 4. An unset
			// index starts at 0. At least one visible tab must exist.
			int colorIndex = tabs.get(tabs.size() - 1).getColorIndex();
			if (ThemeHelper.isNoneSet(colorIndex)) {
				colorIndex = 0;
			} else {
				colorIndex++;
				int length = TabInfo.getColorsAttrsLength();
				colorIndex %= length;
			}
			fragment.setFocusedTab(TabInfo.newInstance(TabInfo.Type.Custom, null, colorIndex, 0, -1));
			itemSection.setVisibility(View.VISIBLE);
			setColorPreview(fragment.getFocusedTab().getColor());
			addButton.setVisibility(View.GONE);
			addTextView.setVisibility(View.GONE);
			nameEditText.setText(null);
			AppUtils.showKeyboard(fragment.getContext(), nameEditText);
		}

		private void cancelEdit() {
			itemSection.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			addTextView.setVisibility(View.VISIBLE);
			nameEditText.clearFocus();
			fragment.setFocusedTab((TabInfo) null);
		}

		public void setColorPreview(int color) {
            GradientDrawable drawable = (GradientDrawable) colorButton.getDrawable();
            drawable.setColor(color);
		}

		/**
		 * The draft is read into a local before clearFocus, because the focus listener nulls the
		 * fragment's copy while the queued insert still needs it.
		 */
		private void saveName(EditText nameEditText) {
			List<TabInfo> tabs = fragment.getTabs();
			TabInfo focusedTab = fragment.getFocusedTab();
			boolean shouldSave = true;
			String name = nameEditText.getText().toString().trim();
			if (AppUtils.isBlank(name)) {
				shouldSave = false;
			} else {
				boolean exists = false;
				for (TabInfo tab : tabs) {
					if (name.equals(tab.getName())) {
						exists = true;
						break;
					}
				}
				// On a duplicate, an exact match after trimming, it returns before clearing focus,
				// so the editor stays open with the text typed.
				if (exists) {
					String error = fragment.getString(R.string.another_tab_with_same_name_template, name);
					showError(error);
					return;
				}
				focusedTab.setName(name);
			}
			nameEditText.clearFocus();
			AppUtils.hideKeyboardFor(fragment);
			if (shouldSave) {
				// Stores one more than the visible tab count, for example 5 with four tabs.
				WeNoteOptions.setSelectedNoteTabIndex(fragment.getTabs().size() + 1);
				fragment.setScrollPending(true);
				// Adds the draft to the repository's live list, sorts it, and computes the new
				// order entries. It redraws right away, then inserts the tab once animations end.
				AppUtils.observeOnce(fragment.getTabRepository().getTabs(), fragment, tabs_ -> {
					focusedTab.setSyncedTimestamp(System.currentTimeMillis());
					tabs_.add(focusedTab);
					AppUtils.sortTabs(tabs_);
					List<TabOrderEntry> entries = AppUtils.reorderTabs(tabs_);
					fragment.reloadTabs();
					fragment.postRunnable(() -> {
						fragment.getTabRepository().insertTab(focusedTab, entries);
					});
				});
			}
		}

	}

	/**
	 * Holder for one tab row; all its handlers find their tab again from the current adapter
	 * position, because rows are recycled.
	 */
	class TabItemHolder extends RecyclerView.ViewHolder
			implements ItemTouchHolder {

		public final View itemView;
		public final ImageButton deleteButton;
		public final ImageButton colorButton;
		public final EditText nameEditText;
		public final TextView nameTextView;
		public final ImageButton dragButton;
		public final ImageButton confirmButton;

		public TabItemHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			deleteButton = itemView.findViewById(R.id.delete_image_button);
			colorButton = itemView.findViewById(R.id.color_image_button);
			nameEditText = itemView.findViewById(R.id.edit_text);
			nameTextView = itemView.findViewById(R.id.text_view);
			dragButton = itemView.findViewById(R.id.drag_image_button);
			confirmButton = itemView.findViewById(R.id.confirm_image_button);

			dragButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.GONE);

			AppUtils.setTypeface(nameEditText, FontCatalog.getTypeface());
			AppUtils.setTypeface(nameTextView, FontCatalog.getTypeface());

			// Clicking read-only text clears the focus flag of every tab and redraws, which ends
			// any edit in progress.
			nameTextView.setOnClickListener(v -> {
				AppUtils.hideKeyboardFor(fragment);
				setFocusedExclusive(null /* deselect */, false);
				fragment.reloadTabs();
			});
			nameEditText.setOnEditorActionListener((v, actionId, event) -> {
				if (actionId == EditorInfo.IME_NULL) {
					commitName(nameEditText);
					return true;
				}
				return false;
			});
			// Restores focus and the cursor when a recycled row whose tab is marked focused is
			// attached again.
			nameEditText.addOnAttachStateChangeListener(new TabEditAttachListener(this, TabSettingsAdapter.this));
			confirmButton.setOnClickListener(v -> commitName(nameEditText));
			// Dragging starts on touch down, without a long press.
			dragButton.setOnTouchListener((v, event) -> {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					fragment.getDragStarter().onStartDrag(this);
					return true;
				}
				return false;
			});
			// Gaining focus marks only this tab as focused. Losing it puts back the stored name,
			// which discards text that was not confirmed.
			nameEditText.setOnFocusChangeListener((v, hasFocus) -> {
				int position = findPosition();
				if (position < 0) return;
				TabInfo tab = getTabAt(position);
				if (hasFocus) {
					dragButton.setVisibility(View.GONE);
					confirmButton.setVisibility(View.VISIBLE);
					setFocusedExclusive(tab, true);
				} else {
					dragButton.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.GONE);
					nameEditText.setText(tab.getName());
				}
			});
			// Tabs that label notes need confirmation. Otherwise the tab is removed from the live
			// list and redrawn, and then deleted after animations.
			deleteButton.setOnClickListener(v -> {
				if (hasUnsavedTab()) return;
				int position = findPosition();
				if (position < 0) return;
				TabInfo tab = getTabAt(position);
				AppUtils.observeOnce(fragment.getTabViewModel().countNotesByLabel(tab.getName()), fragment, count -> {
					if (count > 0) {
						fragment.confirmDelete(tab);
					} else {
						fragment.getTabRepository().getTabs().getValue().remove(tab);
						fragment.reloadTabs();
						fragment.postRunnable(() -> {
							fragment.getTabRepository().deleteTab(tab);
						});
						if (tab.isFocused()) {
							AppUtils.hideKeyboardFor(fragment);
						}
					}
				});
			});
			colorButton.setOnClickListener(v -> {
				if (hasUnsavedTab()) return;
				int position = findPosition();
				if (position < 0) return;
				TabInfo tab = getTabAt(position);
				fragment.showColorPicker(position, tab.getColor());
			});
		}

		/**
		 * Returns -1 when the view has no adapter position, or when its position falls outside the
		 * content rows, as with the footer. Otherwise the adapter position is mapped to a position
		 * within this section.
		 */
		private int findPosition() {
			RecyclerView recyclerView = fragment.getRecyclerView();
			int position = recyclerView.getChildAdapterPosition(itemView);
			if (position < 0 || position >= TabSettingsAdapter.this.getContentItemsTotal())
				return -1;
			SectionedRecyclerViewAdapter adapter = fragment.getAdapter();
			position = adapter.getPositionInSection(position);
			return position;
		}

		/**
		 * Passing null clears the focus flag on every tab.
		 */
		private void setFocusedExclusive(TabInfo newFocusedTab, boolean focused) {
			List<TabInfo> tabs = fragment.getTabs();
			for (TabInfo tab : tabs) {
				if (tab == newFocusedTab) {
					newFocusedTab.setFocused(focused);
				} else {
					tab.setFocused(false);
				}
			}
		}

		public void setColorPreview(int color, int borderColor) {
			GradientDrawable drawable = (GradientDrawable) colorButton.getDrawable();
			drawable.setColor(color);
			drawable.setStroke(borderWidth, borderColor);
		}

		/**
		 * When a drag ends, recomputes the order of the repository's current list and saves it.
		 */
		@Override
		public void onItemClear() {
			List<TabInfo> tabs = fragment.getTabRepository().getTabs().getValue();
			List<TabOrderEntry> entries = AppUtils.reorderTabs(tabs);
			fragment.getTabRepository().updateOrders(entries);
		}

		@Override
		public void onItemSelected() {
			// nothing
		}

		private TabInfo getTabAt(int position) {
			return fragment.getTabs().get(position);
		}

		/**
		 * A blank name restores the old one and a same name leaves it as it is; neither is
		 * written. A duplicate name shows an error and keeps the edit open. In every other case
		 * the tab is unfocused, stamped and redrawn, and only a real rename is sent to the
		 * repository after animations.
		 */
		private void commitName(EditText nameEditText) {
			if (hasUnsavedTab()) return;
			int position = findPosition();
			if (position < 0) return;
			TabInfo tab = getTabAt(position);
			List<TabInfo> tabs = fragment.getTabs();
			boolean shouldUpdate = true;
			String name = nameEditText.getText().toString().trim();
			String oldName = tab.getName();
			if (AppUtils.isBlank(name)) {
				shouldUpdate = false;
				nameEditText.setText(oldName);
			} else {
				if (!name.equals(oldName)) {
					boolean exists = false;
					for (TabInfo otherTab : tabs) {
						if (name.equals(otherTab.getName())) {
							exists = true;
							break;
						}
					}
					if (exists) {
						String error = fragment.getString(R.string.another_tab_with_same_name_template, name);
						showError(error);
						return;
					}
					tab.setName(name);
					nameEditText.setText(name);
				} else {
					shouldUpdate = false;
					nameEditText.setText(name);
				}
			}
			AppUtils.hideKeyboardFor(fragment);
			long timestamp = System.currentTimeMillis();
			tab.setFocused(false);
			tab.setSyncedTimestamp(timestamp);
			fragment.reloadTabs();
			if (shouldUpdate) {
				fragment.postRunnable(() -> {
					fragment.getTabRepository().renameTab(tab.getId(), name, oldName, timestamp);
				});
			}
		}

	}
}
