package com.meltevia.wenote.tabsettings;

import android.view.View;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.TabInfo;

/**
 * Attached once per holder. It reads the tab from the tag set at bind time, so it always follows
 * whichever tab the holder currently shows.
 */
class TabEditAttachListener implements View.OnAttachStateChangeListener {
	final TabSettingsAdapter.TabItemHolder holder;
	final TabSettingsAdapter fragment;

	TabEditAttachListener(TabSettingsAdapter.TabItemHolder holder_, TabSettingsAdapter fragment_) {
		holder = holder_;
		fragment = fragment_;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// toggle the cursor off and on again after reattaching
		holder.nameEditText.setCursorVisible(false);
		holder.nameEditText.setCursorVisible(true);
		// give the focus back to the tab that was being edited
		if (((TabInfo) holder.nameEditText.getTag(R.id.tab_info)).isFocused()) {
			holder.nameEditText.requestFocus();
			AppUtils.moveCursorToEnd(holder.nameEditText);
		}
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}
}
