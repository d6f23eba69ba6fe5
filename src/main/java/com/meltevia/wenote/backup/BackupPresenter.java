/*
 * One section of a sectioned RecyclerView adapter. It keeps no copy of the backups: every count
 * and bind reads BackupFragment's current list. The header shows the sum of all backup sizes, and
 * each row shows its date, note count and size. Tapping a row opens BackupViewFragmentActivity
 * with that backup as an extra, and the restore, share and delete buttons call back into the
 * fragment. The loading and empty rows get plain holders with nothing bound.
 */
package com.meltevia.wenote.backup;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Backup;

import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

/**
 * The section of BackupFragment's list: a header with the total size, then one row per backup
 * (open, restore, share, delete), or a loading or empty row.
 */
class BackupPresenter extends Section {
    private final BackupFragment fragment;
    private final DecimalFormatThreadLocal decimalFormat = new DecimalFormatThreadLocal(this);

    BackupPresenter(BackupFragment fragment) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.backup_row)
                .headerResourceId(R.layout.backup_header)
                .loadingResourceId(R.layout.backup_loading)
                .emptyResourceId(R.layout.backup_empty)
                .build());
        this.fragment = fragment;
    }

    private String formatSize(long size) {
        // Bytes are divided by 1024 twice to give megabytes as a double before formatting:
        // 3,145,728 bytes gives 3.0.
        return fragment.getString(R.string.backup_size_template,
                decimalFormat.get().format(size / 1024.0 / 1024.0));
    }

    @Override
    public int getContentItemsTotal() {
        // Read live, so changes to the fragment's list appear once the adapter is notified.
        return fragment.getBackups().size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract; the bind
        // methods look up their views themselves.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // Summed in a long; with no backups the header shows the size formatted from 0.
        long totalSize = 0;
        for (Backup backup : fragment.getBackups()) {
            totalSize += backup.getSize();
        }
        ((TextView) holder.itemView.findViewById(R.id.total_size_text_view)).setText(formatSize(totalSize));
    }

    @Override
    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        List<Backup> backups = fragment.getBackups();
        // The position counts within this section's content rows only, so it indexes the backup
        // list directly.
        Backup backup = backups.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.date_text_view)).setText(
                AppUtils.formatShortDate(backup.getTimestamp()));
        ((TextView) view.findViewById(R.id.info_text_view)).setText(
                fragment.getResources().getQuantityString(R.plurals.backup_note_count_template,
                        backup.getCount(), backup.getCount()) + " · " + formatSize(backup.getSize()));
        // Listeners are set again on every bind, so a recycled row's buttons act on the backup now
        // bound to it, not the one it showed before.
        view.setOnClickListener(v -> {
            Intent intent = new Intent(fragment.getContext(), BackupViewFragmentActivity.class);
            intent.putExtra("INTENT_EXTRA_BACKUP", backup);
            fragment.startActivity(intent);
        });
        ((Button) view.findViewById(R.id.restore_button)).setOnClickListener(v -> fragment.showRestoreDialog(backup));
        ((Button) view.findViewById(R.id.share_button)).setOnClickListener(v -> fragment.shareBackup(backup));
        ((Button) view.findViewById(R.id.delete_button)).setOnClickListener(v -> fragment.showDeleteDialog(backup));
    }
}
