package com.meltevia.wenote.section;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.meltevia.wenote.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/**
 * A one-row section of empty space, the given number of pixels high and as wide as the list. The
 * owner hides it with setVisible(false).
 */
public class SpacerItem extends Section {

    private final int height;

    public SpacerItem(int height) {
        super(SectionParameters.builder().itemResourceId(R.layout.spacer_section).build());
        this.height = height;
    }

    @Override
    public int getContentItemsTotal() {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new SpacerViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // In a staggered grid the spacer takes the whole row.
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
        view.setLayoutParams(params);
    }

    private static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(View view) {
            super(view);
        }
    }
}
