/*
 * Drives the tab settings screen: it observes the repository's tab list, drops Settings-type tabs,
 * and diffs the result against a copied snapshot so that the sectioned RecyclerView updates row by
 * row. The adapter section changes TabInfo objects in place and then calls reloadTabs, which feeds
 * the current list back through updateTabs. Repository writes are sent through postRunnable, which
 * waits for the next main-loop turn and for every item animation to end. Color picks come back
 * through onColorSelected. A position of -1 there means the new tab being drafted in the footer
 * rather than a row.
 */
package com.meltevia.wenote.tabsettings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.recyclerview.StartDragListener;
import com.meltevia.wenote.recyclerview.TabTouchCallback;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class TabInfoSettingsFragment extends Fragment
		implements ColorPickerListener {

	/**
	 * Second half of a retry loop: after the posted turn, it checks again whether animations are
	 * running, so the runnable waits through animations that start back to back.
	 */
	private class PostedRunnable implements Runnable {
		private final Runnable runnable;

		public PostedRunnable(Runnable runnable_) {
			runnable = runnable_;
		}

		@Override
		public void run() {
			runAfterAnimations(runnable);
		}
	}

	/**
	 * Drag is started only from a row's drag handle through this hook, not by the touch helper on
	 * its own, because dragging is turned off in onCreateView.
	 */
	public class DragStarter implements StartDragListener {
		@Override
		public void onStartDrag(RecyclerView.ViewHolder holder) {
			itemTouchHelper.startDrag(holder);
		}
	}

	/**
	 * Runs when the animator reports that it has finished, and posts the runnable again instead of
	 * running it at once. runAfterAnimations then re-checks, in case new animations began
	 * meanwhile.
	 */
	private class AnimationFinishedRunnable implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
		private final Runnable runnable;

		public AnimationFinishedRunnable(Runnable runnable_) {
			runnable = runnable_;
		}

		@Override
		public void onAnimationsFinished() {
			postRunnable(runnable);
		}
	}

	private int borderColor;
	private TabTouchCallback touchCallback;
	private int[] colors;
	private RecyclerView recyclerView;
	private SectionedRecyclerViewAdapter adapter;
	private androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper;
	private final DragStarter dragStarter = new DragStarter();
	private TabSettingsAdapter settingsAdapter;
	/**
	 * Tabs currently displayed, filtered and in repository order; row positions in the adapter
	 * index into this list.
	 */
	private final List<TabInfo> tabs = new ArrayList<>();
	private TabInfo focusedTab = null;
	/**
	 * Deep copies of the last dispatched list and focused tab. Because they are copies, later
	 * in-place edits to objects in tabs show up as differences on the next diff.
	 */
	private final List<TabInfo> savedTabs = new ArrayList<>();
	private TabInfo savedFocusedTab = null;
	private NoteViewModel tabViewModel;
	private TabInfoViewModel tabRepository;
	/**
	 * Set once a new tab is saved; consumed by the next updateTabs so the list scrolls to the
	 * footer.
	 */
	private boolean scrollPending = false;

	/**
	 * Order matters here: the diff has to compare the new list against the old snapshot before the
	 * snapshot is replaced. Otherwise in-place edits would compare equal and never redraw.
	 */
	private void updateTabs(List<TabInfo> tabs_) {
		tabs.clear();
		tabs.addAll(filterVisibleTabs(tabs_));
		DiffUtil.calculateDiff(new TabInfoDiffCallback(tabs,
				savedTabs, focusedTab, savedFocusedTab)).dispatchUpdatesTo(adapter);
		savedTabs.clear();
		savedTabs.addAll(TabInfo.copy(tabs));
		savedFocusedTab = focusedTab;
		if (savedFocusedTab != null) {
			savedFocusedTab = savedFocusedTab.copy();
		}
		if (scrollPending) {
			scrollPending = false;
			// With one headerless section, tabs.size() is the position just past the last tab,
			// which is the footer row. For example, three tabs give position 3.
			int position = tabs.size();
			recyclerView.scrollToPosition(position);
		}
	}

	public static TabInfoSettingsFragment newInstance() {
		return new TabInfoSettingsFragment();
	}

	private void loadBorderColor() {
		Context context = getContext();
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		int attr;
		attr = R.attr.colorPickerBorderColor;
		theme.resolveAttribute(attr, typedValue, true);
		borderColor = typedValue.data;
	}

	/**
	 * Returns the palette index of an exact color match, or -1 when the color is not in the
	 * palette. The palette is loaded lazily on first use.
	 */
	private int colorIndexOf(int color) {
		if (colors == null)
			colors = TabInfo.getColors();
		for (int i = 0, length = colors.length; i < length; i++) {
			if (colors[i] == color) return i;
		}
		return -1;
	}

	public TabInfo getFocusedTab() {
		return focusedTab;
	}

	public List<TabInfo> getTabs() {
		return tabs;
	}

	public NoteViewModel getTabViewModel() {
		return tabViewModel;
	}

	public DragStarter getDragStarter() {
		return dragStarter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBorderColor();
		// Both view models are scoped to the activity, so they are shared with the activity's
		// other fragments rather than owned by this screen.
		tabViewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
		tabRepository = ViewModelProviders.of(getActivity()).get(TabInfoViewModel.class);
	}

	public TabInfoViewModel getTabRepository() {
		return tabRepository;
	}

	@Override
	public void onColorSelected(int position, int color) {
		int colorIndex = colorIndexOf(color);
		// The raw color is kept as the custom color only when the resolved index counts as
		// none-set; a palette color stores 0.
		int customColor = ThemeHelper.isNoneSet(colorIndex) ? color : 0;
		// -1 comes from the footer's color button and recolors the draft tab, which is only shown
		// in the UI and not yet saved.
		if (position == -1) {
			if (focusedTab != null) {
				focusedTab.setColorIndex(colorIndex);
				focusedTab.setCustomColor(customColor);
				reloadTabs();
			}
		} else {
			TabInfo tab = tabs.get(position);
			long timestamp = System.currentTimeMillis();
			tab.setColorIndex(colorIndex);
			tab.setCustomColor(customColor);
			tab.setSyncedTimestamp(timestamp);
			reloadTabs();
			// The row is updated in memory and redrawn first. The repository update then gets the
			// same timestamp that was stamped on the tab.
			tabRepository.updateColor(tab.getId(), colorIndexOf(color), customColor, timestamp);
		}
	}

	public void showColorPicker(int position, int color) {
		if (colors == null)
			colors = TabInfo.getColors();
		ColorPickerDialogFragment fragment = ColorPickerDialogFragment.newInstance(
				ColorPickerDialogFragment.Type.Tab, position, colors,
				TabInfo.getColorStringResourceIds(),
				color, true);
		fragment.setTargetFragment(this, 0);
		fragment.show(getFragmentManager(), "COLOR_PICKER_DIALOG_FRAGMENT");
	}

	/**
	 * Reads the repository's current value once and re-runs the diff. Callers use this after
	 * changing TabInfo objects in place.
	 */
	public void reloadTabs() {
		AppUtils.observeOnce(tabRepository.getTabs(), this,
				tabs_ -> updateTabs(tabs_));
	}

	private void runAfterAnimations(Runnable runnable) {
		if (recyclerView.isAnimating()) {
			// isRunning with a listener calls back when the running animations end; it does not
			// block.
			recyclerView.getItemAnimator().isRunning(new AnimationFinishedRunnable(runnable));
		} else {
			runnable.run();
		}
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public SectionedRecyclerViewAdapter getAdapter() {
		return adapter;
	}

	public void setFocusedTab(TabInfo focusedTab_) {
		focusedTab = focusedTab_;
	}

	public void setScrollPending(boolean scrollPending_) {
		scrollPending = scrollPending_;
	}

	/**
	 * The Handler is bound to the calling thread's looper, here the main thread, so the runnable
	 * runs on a later turn and then waits for animations.
	 */
	public void postRunnable(Runnable runnable) {
		new Handler().post(new PostedRunnable(runnable));
	}

	public void confirmDelete(TabInfo tab) {
		TabInfoConfirmDeleteDialogFragment
				.newInstance(tab)
				.show(getChildFragmentManager(),
						"TAB_INFO_CONFIRM_DELETE_DIALOG_FRAGMENT");
		AppUtils.logActivityEvent(
				getActivity(), "TabInfoConfirmDeleteDialogFragment");
	}

	/**
	 * Builds a new list, leaving the repository's list as it is; Settings-type entries are never
	 * shown or counted as rows.
	 */
	private static List<TabInfo> filterVisibleTabs(List<TabInfo> data) {
		List<TabInfo> filteredTabs = new ArrayList<>();
		for (TabInfo tab : data) {
			if (tab.getType() == TabInfo.Type.Settings)
				continue;
			filteredTabs.add(tab);
		}
		return filteredTabs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		rootView = inflater.inflate(R.layout.tab_info_settings_fragment, container, false);
		recyclerView = rootView.findViewById(R.id.recycler_view);

		adapter = new SectionedRecyclerViewAdapter();
		settingsAdapter = new TabSettingsAdapter(this);
		adapter.addSection(settingsAdapter);
		recyclerView.setAdapter(adapter);
		// The footer holds the add-tab control and the editor for a new tab.
		settingsAdapter.setHasFooter(true);
		settingsAdapter.setState(Section.State.LOADED);

		LinearLayoutManager linearLayoutManager =
				new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(linearLayoutManager);
		((SimpleItemAnimator) recyclerView.getItemAnimator())
				.setSupportsChangeAnimations(false);
		// Long-press dragging is off, so reordering starts only from the drag handle through
		// DragStarter.
		touchCallback =
				new TabTouchCallback(true, settingsAdapter);
		touchCallback.setDragEnabled(false);
		itemTouchHelper =
				new androidx.recyclerview.widget.ItemTouchHelper(touchCallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		// Observers are removed first so that creating the view again does not attach a second
		// observer to the same LiveData.
		tabRepository.getTabs().removeObservers(this);
		tabRepository.getTabs().observe(this,
				tabs_ -> updateTabs(tabs_));
		return rootView;
	}
}
