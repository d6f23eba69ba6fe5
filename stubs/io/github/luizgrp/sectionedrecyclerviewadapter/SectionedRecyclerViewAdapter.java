/*
 * Stand-in for SectionedRecyclerViewAdapter of the sectioned RecyclerView adapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), here because that library is not served.
 * Only the members the app calls.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter made of sections, laid out one after another in the order they were
 * added. Sections that are not visible take no rows.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM_LOADED = 2;
    public static final int VIEW_TYPE_LOADING = 3;
    public static final int VIEW_TYPE_FAILED = 4;
    public static final int VIEW_TYPE_EMPTY = 5;
    private static final int VIEW_TYPE_QTY = 6;

    private final List<Section> sections = new ArrayList<>();
    private final Map<Section, Integer> viewTypeBases = new IdentityHashMap<>();
    private int viewTypeCount;

    public String addSection(Section section) {
        sections.add(section);
        viewTypeBases.put(section, viewTypeCount);
        viewTypeCount += VIEW_TYPE_QTY;
        // Gives the section's view-type base as text ("0", "6", "12" and so on), unlike the
        // library, which returns a random UUID string as the section's tag.
        return Integer.toString(viewTypeBases.get(section));
    }

    public void removeAllSections() {
        sections.clear();
        viewTypeBases.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int base = viewType - viewType % VIEW_TYPE_QTY;
        for (Section section : sections) {
            if (viewTypeBases.get(section) != base) {
                continue;
            }
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType % VIEW_TYPE_QTY) {
                case VIEW_TYPE_HEADER:
                    return section.getHeaderViewHolder(inflate(inflater, section.headerResourceId, parent));
                case VIEW_TYPE_FOOTER:
                    return section.getFooterViewHolder(inflate(inflater, section.footerResourceId, parent));
                case VIEW_TYPE_ITEM_LOADED:
                    return section.getItemViewHolder(inflate(inflater, section.itemResourceId, parent));
                case VIEW_TYPE_LOADING:
                    return section.getLoadingViewHolder(inflate(inflater, section.loadingResourceId, parent));
                case VIEW_TYPE_FAILED:
                    return section.getFailedViewHolder(inflate(inflater, section.failedResourceId, parent));
                default:
                    return section.getEmptyViewHolder(inflate(inflater, section.emptyResourceId, parent));
            }
        }
        throw new IllegalArgumentException("Invalid view type " + viewType);
    }

    private static View inflate(LayoutInflater inflater, Integer resourceId, ViewGroup parent) {
        if (resourceId == null) {
            throw new IllegalStateException("Missing resource id for this view type");
        }
        return inflater.inflate(resourceId, parent, false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int offset = position - start;
                if (section.hasHeader() && offset == 0) {
                    section.onBindHeaderViewHolder(holder);
                } else if (section.hasFooter() && offset == total - 1) {
                    section.onBindFooterViewHolder(holder);
                } else {
                    section.onBindContentViewHolder(holder, getPositionInSection(position));
                }
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            if (section.isVisible()) {
                count += section.getSectionItemsTotal();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Section section : sections) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = viewTypeBases.get(section);
                int offset = position - start;
                if (section.hasHeader() && offset == 0) {
                    return base + VIEW_TYPE_HEADER;
                }
                if (section.hasFooter() && offset == total - 1) {
                    return base + VIEW_TYPE_FOOTER;
                }
                switch (section.getState()) {
                    case LOADED:
                        return base + VIEW_TYPE_ITEM_LOADED;
                    case LOADING:
                        return base + VIEW_TYPE_LOADING;
                    case FAILED:
                        return base + VIEW_TYPE_FAILED;
                    default:
                        return base + VIEW_TYPE_EMPTY;
                }
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The row kind at this adapter position, one of the VIEW_TYPE_* constants.
     */
    public int getSectionItemViewType(int position) {
        return getItemViewType(position) % VIEW_TYPE_QTY;
    }

    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                return section;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The content index inside its section of the row at this adapter position (the header, if
     * any, is not counted).
     */
    public int getPositionInSection(int position) {
        int start = 0;
        for (Section section : sections) {
            if (!section.isVisible()) {
                continue;
            }
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                return position - start - (section.hasHeader() ? 1 : 0);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The adapter position of the section's first row (its header when it has one).
     */
    public int getSectionPosition(Section section) {
        int start = 0;
        for (Section s : sections) {
            if (!s.isVisible()) {
                continue;
            }
            if (s == section) {
                return start;
            }
            start += s.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Invalid section");
    }

    public int getPositionInAdapter(Section section, int position) {
        return getSectionPosition(section) + (section.hasHeader() ? 1 : 0) + position;
    }

    public void notifyItemChangedInSection(Section section, int position) {
        notifyItemChanged(getPositionInAdapter(section, position));
    }

    public void notifyItemInsertedInSection(Section section, int position) {
        notifyItemInserted(getPositionInAdapter(section, position));
    }

    public void notifyItemRemovedFromSection(Section section, int position) {
        notifyItemRemoved(getPositionInAdapter(section, position));
    }

    public void notifyItemMovedInSection(Section section, int fromPosition, int toPosition) {
        notifyItemMoved(getPositionInAdapter(section, fromPosition), getPositionInAdapter(section, toPosition));
    }
}
