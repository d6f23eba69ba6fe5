/*
 * Shows note tabs as a selectable list on the widget configuration screen. The constructor copies
 * the tabs and resolves theme colors once from the fragment's context. onBindViewHolder picks an
 * icon per tab type; the row at selectedIndex gets fixed highlight colors, while other rows get
 * state-based colors. A row click looks up its position through the fragment's RecyclerView and
 * passes that tab to the fragment's onTabSelected.
 */
package com.meltevia.wenote.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class TabListAdapter extends RecyclerView.Adapter<TabListAdapter.TabViewHolder> {
  private final NoteListAppWidgetConfigureFragment fragment;
  private final List<TabInfo> tabs;
  /**
   * Index of the highlighted row; -1 highlights none.
   */
  private final int selectedIndex;
  private int primaryTextColor;
  private int selectedTextColor;
  private int selectedIconColor;
  private int selectedItemBackgroundColor;
  private int selectableItemBackgroundResId;
  private int greyIconColor;

  public TabListAdapter(NoteListAppWidgetConfigureFragment fragment,
      List<TabInfo> tabs, int selectedIndex) {
    this.fragment = fragment;
    // Copied so that later changes to the caller's list cannot shift the positions this adapter
    // binds and clicks against.
    this.tabs = new ArrayList<>(tabs);
    this.selectedIndex = selectedIndex;
    loadThemeColors();
  }

  /**
   * Requires the fragment to be attached, since its context supplies the theme. Color attributes
   * are read from data; selectableItemBackground is a drawable, so its resourceId is kept instead.
   */
  private void loadThemeColors() {
    Context context = fragment.getContext();
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    theme.resolveAttribute(R.attr.primaryTextColor, typedValue, true);
    primaryTextColor = typedValue.data;
    theme.resolveAttribute(R.attr.selectedTextColor, typedValue, true);
    selectedTextColor = typedValue.data;
    theme.resolveAttribute(R.attr.selectedIconColor, typedValue, true);
    selectedIconColor = typedValue.data;
    theme.resolveAttribute(R.attr.selectedItemBackgroundColor, typedValue, true);
    selectedItemBackgroundColor = typedValue.data;
    theme.resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
    selectableItemBackgroundResId = typedValue.resourceId;
    theme.resolveAttribute(R.attr.greyIconColor, typedValue, true);
    greyIconColor = typedValue.data;
  }

  @NonNull
  @Override
  public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.note_list_type_array_adapter, viewGroup, false);
    // The position is looked up when the click happens, not captured at bind time, so recycled row
    // views report the tab they currently show.
    view.setOnClickListener((View clickedView) -> {
      int position = fragment.getRecyclerView().getChildAdapterPosition((View) clickedView);
      TabInfo tabInfo = tabs.get(position);
      fragment.onTabSelected(tabInfo);
    });
    return new TabViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
    int resId;
    int iconSelectorResId;
    View itemView = holder.itemView;
    ImageView imageView = holder.imageView;
    TextView textView = holder.textView;

    TabInfo tabInfo = tabs.get(position);
    TabInfo.Type type = tabInfo.getType();
    String tabName = tabInfo.getName();

    // Any type other than All, Calendar or Settings, such as a custom label tab, gets the label
    // icon.
    if (type == TabInfo.Type.All) {
      resId = R.drawable.ic_content_paste_white_24dp;
      iconSelectorResId = R.drawable.all_icon_selector;
    } else if (type == TabInfo.Type.Calendar) {
      resId = R.drawable.ic_alarm_white_24dp;
      iconSelectorResId = R.drawable.reminder_icon_selector;
    } else if (type == TabInfo.Type.Settings) {
      resId = R.drawable.baseline_settings_white_24;
      iconSelectorResId = R.drawable.settings_icon_selector;
    } else {
      resId = R.drawable.ic_label_white_24dp;
      iconSelectorResId = R.drawable.label_icon_selector;
    }

    String text = AppWidgetUtils.getTabTitle(type, tabName);
    textView.setText(text);

    // The preselected row uses fixed colors and a plain tinted icon instead of state-based
    // selectors.
    if (position == selectedIndex) {
      itemView.setBackgroundColor(selectedItemBackgroundColor);
      textView.setTextColor(selectedTextColor);
      imageView.setImageResource(resId);
      imageView.setColorFilter(selectedIconColor);
    } else {
      itemView.setBackgroundResource(selectableItemBackgroundResId);
      imageView.clearColorFilter();

      Context context = itemView.getContext();
      Resources resources = context.getResources();
      // Below API 23 the tinted state drawable and the text color list are built in code from the
      // resolved colors. From API 23 the selector resources are used directly.
      if (Build.VERSION.SDK_INT < 23) {
        imageView.setImageDrawable(
            ThemeHelper.createTintedStateDrawable(
                context.getResources(), resId, greyIconColor, selectedIconColor));
        textView.setTextColor(
            ThemeHelper.createColorStateList(resources, primaryTextColor, selectedTextColor));
      } else {
        imageView.setImageResource(iconSelectorResId);
        textView.setTextColor(
            ResourcesCompat.getColorStateList(resources, R.color.text_view_color_selector, context.getTheme()));
      }
    }
  }

  @Override
  public int getItemCount() {
    return tabs.size();
  }

  static class TabViewHolder extends RecyclerView.ViewHolder {
    public final ImageView imageView;
    public final TextView textView;

    public TabViewHolder(@NonNull View itemView) {
      super(itemView);

      imageView = itemView.findViewById(R.id.image_view);
      textView = itemView.findViewById(R.id.text_view);

      // Every row's text is set to the Roboto typeface when its holder is created.
      AppUtils.setTypeface(textView, AppUtils.roboto);
    }
  }
}
