/*
 * Shows one banner row inside a sectioned RecyclerView adapter and takes its text from the host's
 * MessageInfo each time the row binds. The view holder wires the text and the close button once.
 * Each tap asks the host again for the current MessageInfo, so onLinkClicked or onDeleteRequested
 * gets the type the host holds at tap time, not at bind time.
 */
package com.meltevia.wenote.message;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/**
 * A one-row section showing the host's banner. Tapping the text calls onLinkClicked, the close
 * button onDeleteRequested. The host hides the section with setVisible(false).
 */
public class MessageAdapter extends Section {

    /**
     * Read on every bind and every tap; the adapter keeps no MessageInfo of its own.
     */
    private final MessageListener host;
    /**
     * Stored only to be handed back by getLayoutType; binding never reads it.
     */
    private final LayoutType layoutType;

    public MessageAdapter(MessageListener host, LayoutType layoutType) {
        super(SectionParameters.builder().itemResourceId(R.layout.message_section).build());
        this.host = host;
        this.layoutType = layoutType;
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    @Override
    public int getContentItemsTotal() {
        // One row regardless of the banner's visible flag, which this adapter never reads.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        MessageInfo messageInfo = host.getMessageInfo();
        // A messageRes of 0 means no resource, so the text is cleared and a recycled row shows no
        // stale banner.
        if (messageInfo.getMessageRes() != 0) {
            messageViewHolder.textView.setText(messageInfo.getMessageRes());
        } else {
            messageViewHolder.textView.setText(null);
        }

        // The banner spans every column of a staggered grid.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) params).setFullSpan(true);
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageButton closeButton;

        MessageViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.message_text_view);
            closeButton = view.findViewById(R.id.message_close_image_button);
            textView.setOnClickListener(v -> host.onLinkClicked(host.getMessageInfo().getType()));
            closeButton.setOnClickListener(v -> host.onDeleteRequested(host.getMessageInfo().getType()));
        }
    }
}
