/*
 * Lists three password kinds as rows in a sectioned list and passes a tapped row's kind to the
 * setup dialog fragment it was built with. The row count, the labels and the kinds all come from
 * two parallel static arrays, so a row's position picks both its label and the kind passed on tap.
 */
package com.meltevia.wenote.password;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Password;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/**
 * The setup dialog's first page: one row per password kind (PIN, pattern, text). A tap on a row
 * opens that kind's entry page through showInputType.
 */
class PatternListener extends Section {
    /**
     * Kept in the same order as TITLES, because a row's index is used in both arrays; a new kind
     * needs its title at the same index.
     */
    private static final Password.Type[] TYPES = {Password.Type.Pin, Password.Type.Pattern, Password.Type.Text};
    private static final int[] TITLES = {R.string.password_type_pin, R.string.password_type_pattern, R.string.password_type_text};

    private final SetupPasswordDialogFragment fragment;

    PatternListener(SetupPasswordDialogFragment fragment) {
        super(SectionParameters.builder().itemResourceId(R.layout.setup_password_type_item_section).build());
        this.fragment = fragment;
    }

    @Override
    public int getContentItemsTotal() {
        return TYPES.length;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new TypeViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypeViewHolder typeViewHolder = (TypeViewHolder) holder;
        final Password.Type type = TYPES[position];
        typeViewHolder.textView.setText(TITLES[position]);
        // The kind is captured per bind, so a recycled row view gets a new listener carrying its
        // current row's kind instead of keeping the old one.
        typeViewHolder.itemView.setOnClickListener(v -> fragment.showInputType(type));
    }

    private static class TypeViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TypeViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.text_view);
            AppUtils.setTypeface(textView, AppUtils.robotoLight);
        }
    }
}
