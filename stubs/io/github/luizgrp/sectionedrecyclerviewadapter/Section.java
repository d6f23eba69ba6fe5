/*
 * Stand-in for Section of the sectioned RecyclerView adapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), here because that library is not served.
 * Only the members the app calls.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a {@link SectionedRecyclerViewAdapter}: an optional header, the content (items
 * when LOADED, otherwise one loading, failed or empty row) and an optional footer.
 */
public abstract class Section {

    public enum State {
        LOADING, LOADED, FAILED, EMPTY
    }

    private State state = State.LOADED;
    private boolean visible = true;
    private boolean hasHeader;
    private boolean hasFooter;

    final Integer headerResourceId;
    final Integer footerResourceId;
    final Integer itemResourceId;
    final Integer loadingResourceId;
    final Integer failedResourceId;
    final Integer emptyResourceId;

    public Section(SectionParameters sectionParameters) {
        headerResourceId = sectionParameters.headerResourceId;
        footerResourceId = sectionParameters.footerResourceId;
        itemResourceId = sectionParameters.itemResourceId;
        loadingResourceId = sectionParameters.loadingResourceId;
        failedResourceId = sectionParameters.failedResourceId;
        emptyResourceId = sectionParameters.emptyResourceId;
        hasHeader = headerResourceId != null;
        hasFooter = footerResourceId != null;
    }

    public final void setState(State state) {
        if (state == State.LOADING && loadingResourceId == null) {
            throw new IllegalStateException("Missing 'loading state' resource id");
        }
        if (state == State.FAILED && failedResourceId == null) {
            throw new IllegalStateException("Missing 'failed state' resource id");
        }
        if (state == State.EMPTY && emptyResourceId == null) {
            throw new IllegalStateException("Missing 'empty state' resource id");
        }
        this.state = state;
    }

    public final State getState() {
        return state;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    public final boolean hasFooter() {
        return hasFooter;
    }

    public final void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    /**
     * Rows of this section in the adapter: header, content and footer.
     */
    public final int getSectionItemsTotal() {
        int contentItemsTotal = (state == State.LOADED) ? getContentItemsTotal() : 1;
        return contentItemsTotal + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    final void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (state) {
            case LOADING:
                onBindLoadingViewHolder(holder);
                break;
            case LOADED:
                onBindItemViewHolder(holder, position);
                break;
            case FAILED:
                onBindFailedViewHolder(holder);
                break;
            case EMPTY:
                onBindEmptyViewHolder(holder);
                break;
        }
    }

    public abstract int getContentItemsTotal();

    /**
     * An unoverridden header holder is a bare ViewHolder in this stub, whereas the library's
     * default throws UnsupportedOperationException; the footer, loading, failed and empty holder
     * methods below differ the same way.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindLoadingViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFailedViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindFailedViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
    }

    static final class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
