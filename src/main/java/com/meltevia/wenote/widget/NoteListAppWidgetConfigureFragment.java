/*
 * Lists note tabs from which the user picks one for a note-list home screen widget. onCreate
 * obtains the TabInfoViewModel and onCreateView subscribes TabsObserver to its tab list, so
 * onCreate must run first. Each update is synced, sorted and filtered, and matched against the
 * host activity's saved widget config to find the row to preselect. The result goes to a new
 * TabListAdapter, and the list then replaces the progress bar. Row clicks come back from the
 * adapter through onTabSelected and are forwarded to the host activity.
 */
package com.meltevia.wenote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoViewModel;

import java.util.List;

public class NoteListAppWidgetConfigureFragment extends Fragment {
  private final TabsObserver tabsObserver = new TabsObserver();
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private TabListAdapter adapter;
  private TabInfoViewModel viewModel;

  public static NoteListAppWidgetConfigureFragment newInstance() {
    return new NoteListAppWidgetConfigureFragment();
  }

  /**
   * TabListAdapter uses this to turn a clicked row view into an adapter position; it is null until
   * onCreateView has run.
   */
  public RecyclerView getRecyclerView() {
    return recyclerView;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    viewModel = ViewModelProviders.of(this).get(TabInfoViewModel.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.note_list_app_widget_configure_fragment, container, false);

    recyclerView = view.findViewById(R.id.recycler_view);
    progressBar = view.findViewById(R.id.progress_bar);

    // Clears any earlier registration tied to this fragment's lifecycle, so a recreated view still
    // leaves a single observer delivering to the current views.
    viewModel.getTabs().removeObservers(this);
    viewModel.getTabs().observe(this, tabsObserver);

    return view;
  }

  /**
   * Called by TabListAdapter on a row click; the tab is dropped if the fragment is not hosted by
   * the configure activity.
   */
  public void onTabSelected(TabInfo tabInfo) {
    FragmentActivity activity = getActivity();
    if (activity instanceof NoteListAppWidgetConfigureFragmentActivity) {
      ((NoteListAppWidgetConfigureFragmentActivity) activity).onTabSelected(tabInfo);
    }
  }

  private class TabsObserver implements Observer<List<TabInfo>> {
    @Override
    public void onChanged(@Nullable List<TabInfo> list) {
      // When the sync reports false, the update is ignored and the progress bar stays visible.
      if (!AppUtils.syncTabs(null, list, true)) {
        return;
      }

      List<TabInfo> tabs = AppWidgetUtils.sortAndFilterTabs(list);

      // -1 means no row is highlighted. It stays -1 for a foreign host activity, for a config with
      // an invalid widget id, or when no tab matches both name and type.
      int selectedIndex = -1;
      FragmentActivity activity = getActivity();

      if (activity instanceof NoteListAppWidgetConfigureFragmentActivity) {
        NoteListConfig configInfo =
            ((NoteListAppWidgetConfigureFragmentActivity) activity).getNoteListConfig();
        // Only a config holding a real widget id has a tab choice worth restoring.
        if (configInfo.getAppWidgetId() != AppWidgetManager.INVALID_APPWIDGET_ID) {
          String name = configInfo.getName();
          TabInfo.Type type = configInfo.getType();
          int tabCount = tabs.size();
          for (int i = 0; i < tabCount; ++i) {
            TabInfo tabInfo = tabs.get(i);
            if (AppUtils.equalsNullSafe(tabInfo.getName(), name)
                && AppUtils.equalsNullSafe(tabInfo.getType(), type)) {
            selectedIndex = i;
            break;
            }
          }
        }
      }

      // A fresh adapter is built on every update, so the highlight always reflects the latest
      // list.
      adapter = new TabListAdapter(NoteListAppWidgetConfigureFragment.this, tabs, selectedIndex);

      Context context = getContext();

      recyclerView.setLayoutManager(new LinearLayoutManager(context));
      recyclerView.setAdapter(adapter);

      // The list is shown only once data has arrived; until then the progress bar covers it.
      recyclerView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
  }
};
