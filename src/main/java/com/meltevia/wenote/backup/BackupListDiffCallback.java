/*
 * Tells DiffUtil how the backup list changed between two snapshots, each laid out as an optional
 * first row, then either one empty or loading row or the backups, then an optional spacer at the
 * end. The constructor takes the new and old values side by side and rejects snapshots whose flags
 * disagree with their backups or state. The list sizes follow from those flags, a and b map a new
 * or old position to its view type, and both compare methods check types first before matching
 * backups by id, UUID or equals.
 */
package com.meltevia.wenote.backup;

import androidx.recyclerview.widget.DiffUtil;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.Backup;

import java.util.List;

// View types: 1 empty, 2 loading, 3 row shown before the backups, 4 backup, 5 spacer at the end.
public class BackupListDiffCallback extends DiffUtil.Callback {

    private boolean newHasHeader;
    private boolean oldHasHeader;
    private final List<Backup> newBackups;
    private final List<Backup> oldBackups;
    private final boolean newHasMore;
    private final boolean oldHasMore;
    private final Section.State newState;
    private final Section.State oldState;

    public BackupListDiffCallback(boolean newHasHeader, boolean oldHasHeader, List<Backup> newBackups, List<Backup> oldBackups, boolean newHasMore, boolean oldHasMore, Section.State newState, Section.State oldState) {
        this.newHasHeader = newHasHeader;
        this.oldHasHeader = oldHasHeader;
        this.newBackups = newBackups;
        this.oldBackups = oldBackups;
        this.newHasMore = newHasMore;
        this.oldHasMore = oldHasMore;
        this.newState = newState;
        this.oldState = oldState;
        // Each snapshot's hasMore flag must be set exactly when it has backups, since that flag
        // adds the first row and shifts backup indexes by one.
        if (this.newHasMore == newBackups.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (this.oldHasMore == oldBackups.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // The first row can exist only alongside loaded backups.
        if (newHasMore && newState != Section.State.LOADED) {
            throw new IllegalArgumentException();
        }
        if (oldHasMore && oldState != Section.State.LOADED) {
            throw new IllegalArgumentException();
        }
        AppUtils.requireTrue(this.newState == Section.State.LOADED || this.newState == Section.State.EMPTY || this.newState == Section.State.LOADING);
        AppUtils.requireTrue(this.oldState == Section.State.LOADED || this.oldState == Section.State.EMPTY || this.oldState == Section.State.LOADING);
    }

    @Override
    public int getNewListSize() {
        // With the spacer shown, 3 backups and hasMore set, this gives 1 + 3 + 1 = 5 rows; a
        // loading or empty snapshot without a spacer gives 1.
        int size = newHasHeader ? 1 : 0;
        if (newState == Section.State.LOADING || newState == Section.State.EMPTY) {
            size += 1;
        } else {
            size += newBackups.size();
            if (newHasMore) {
                size += 1;
            }
        }
        return size;
    }

    @Override
    public int getOldListSize() {
        int size = oldHasHeader ? 1 : 0;
        if (oldState == Section.State.LOADING || oldState == Section.State.EMPTY) {
            size += 1;
        } else {
            size += oldBackups.size();
            if (oldHasMore) {
                size += 1;
            }
        }
        return size;
    }

    /**
     * Position 0 is the empty, loading or first row when the state or hasMore calls for it, the
     * last position is the spacer when newHasHeader is set, and the rest are backups; with 3
     * backups and both flags set, positions 0 to 4 map to 3, 4, 4, 4, 5.
     */
    private int a(int position) {
        if (position == 0) {
            if (newState == Section.State.EMPTY) {
                return 1;
            } else if (newState == Section.State.LOADING) {
                return 2;
            } else if (newHasMore) {
                return 3;
            }
        }
        if (position == getNewListSize() - 1 && newHasHeader) {
            return 5;
        }
        return 4;
    }

    /**
     * Mirrors a for the old snapshot.
     */
    private int b(int position) {
        if (position == 0) {
            if (oldState == Section.State.EMPTY) {
                return 1;
            } else if (oldState == Section.State.LOADING) {
                return 2;
            } else if (oldHasMore) {
                return 3;
            }
        }
        if (position == getOldListSize() - 1 && oldHasHeader) {
            return 5;
        }
        return 4;
    }

    private static long sumSize(List<Backup> backups) {
        // Summed in a long so that large totals over many backups do not wrap.
        long totalSize = 0;
        for (Backup backup: backups) {
            totalSize += backup.getSize();
        }
        return totalSize;
    }

    /**
     * Compares the contents of two rows.
     * @param oldItemPosition The position of the item in the old list
     * @param newItemPosition The position of the item in the new list
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        final int oldViewType = b(oldItemPosition);

        if (oldViewType != 4) {
            // The first row counts as unchanged only while the summed backup size stays the same,
            // for example old 100 + 200 against new 300, so it is redrawn when the total changes.
            if (oldViewType == 3) {
                if (a(newItemPosition) == oldViewType) {
                    long oldTotalSize = sumSize(oldBackups);
                    long newTotalSize = sumSize(newBackups);
                    return oldTotalSize == newTotalSize;
                }
                return false;
            }

            // Empty, loading and spacer rows carry no data, so a matching type means the same
            // content.
            return a(newItemPosition) == oldViewType;
        }

        AppUtils.requireTrue(oldViewType == 4);
        if (a(newItemPosition) != 4) {
            return false;
        }

        // One is subtracted when the first row takes index 0; Backup.equals then decides whether
        // the row is redrawn.
        return oldBackups.get(oldHasMore ? oldItemPosition - 1 : oldItemPosition)
                .equals(newBackups.get(newHasMore ? newItemPosition - 1 : newItemPosition));
    }

    /**
     * Decides whether two rows stand for the same item.
     * @param oldItemPosition The position of the item in the old list
     * @param newItemPosition The position of the item in the new list
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final int oldViewType = b(oldItemPosition);
        if (oldViewType != 4) {
            return a(newItemPosition) == oldViewType;
        }

        AppUtils.requireTrue(oldViewType == 4);
        if (a(newItemPosition) != 4) {
            return false;
        }

        Backup oldBackup = oldBackups.get(oldHasMore ? oldItemPosition - 1: oldItemPosition);
        Backup newBackup = newBackups.get(newHasMore? newItemPosition - 1: newItemPosition);
        final long oldId = oldBackup.getId();
        final long newId = newBackup.getId();
        // Ids decide only when both pass AppUtils.isPositive; otherwise the UUIDs are compared
        // through AppUtils.equalsNullSafe.
        if (AppUtils.isPositive(oldId) && AppUtils.isPositive(newId)) {
            return oldId == newId;
        }
        return AppUtils.equalsNullSafe(oldBackup.getUuid(), newBackup.getUuid());
    }
}
