/*
 * Builds two flat row lists, one from the current checklist, attachment and recording state and
 * one from the snapshot values, in the same section order, and answers DiffUtil's questions by
 * comparing the rows at the given positions. Each row carries a kind, an identity value and a
 * content state: identity decides whether a row is the same item, and content decides whether it
 * must be rebound. Both lists are fixed in the constructor, so each comparison needs a new
 * ListState.
 */
package com.meltevia.wenote.checklist;

import androidx.recyclerview.widget.DiffUtil;

import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.recording.RecordingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compares the rows the checklist editor shows now with the rows it showed at the last snapshot.
 * The rows follow the three sections of the adapter: unchecked section (attachment header, items,
 * "add item" footer), checked section (header, items) and recording section (top padding,
 * recordings, bottom padding).
 */
public class ListState extends DiffUtil.Callback {
    /**
     * Row kinds; areItemsTheSame requires equal kinds, so rows of different kinds never match even
     * when both have a null value.
     */
    private static final int ATTACHMENT_HEADER = 0;
    private static final int UNCHECKED_ITEM = 1;
    private static final int ADD_ITEM_FOOTER = 2;
    private static final int CHECKED_HEADER = 3;
    private static final int CHECKED_ITEM = 4;
    private static final int RECORDING_HEADER = 5;
    private static final int RECORDING_ITEM = 6;
    private static final int RECORDING_FOOTER = 7;

    /**
     * value is the identity (item id, recording stable id, or null for headers and footers); state
     * is what areContentsTheSame compares.
     */
    private static class Row {
        final int kind;
        final Object value;
        final Object state;

        Row(int kind, Object value, Object state) {
            this.kind = kind;
            this.value = value;
            this.state = state;
        }
    }

    private final List<Row> rows;
    private final List<Row> oldRows;

    /**
     * Each current argument is paired with its snapshot counterpart, and both lists come from the
     * same buildRows, so the sections line up in the same order.
     */
    public ListState(List<Checklist> uncheckedItems, List<Checklist> uncheckedSnapshot,
                     List<Checklist> checkedItems, List<Checklist> checkedSnapshot,
                     List<Attachment> attachments, List<Attachment> attachmentsSnapshot,
                     List<Recording> recordings, List<Recording> recordingsSnapshot,
                     HeaderInfo headerInfo, HeaderInfo headerSnapshot,
                     RecordingInfo recordingInfo, RecordingInfo recordingSnapshot,
                     boolean uncheckedHasHeader, boolean uncheckedHasHeaderSnapshot,
                     boolean uncheckedHasFooter, boolean uncheckedHasFooterSnapshot,
                     boolean checkedHasHeader, boolean checkedHasHeaderSnapshot,
                     boolean recordingHasHeader, boolean recordingHasHeaderSnapshot,
                     boolean recordingHasFooter, boolean recordingHasFooterSnapshot) {
        rows = buildRows(uncheckedItems, checkedItems, attachments, recordings, headerInfo,
                recordingInfo, uncheckedHasHeader, uncheckedHasFooter, checkedHasHeader,
                recordingHasHeader, recordingHasFooter);
        oldRows = buildRows(uncheckedSnapshot, checkedSnapshot, attachmentsSnapshot,
                recordingsSnapshot, headerSnapshot, recordingSnapshot, uncheckedHasHeaderSnapshot,
                uncheckedHasFooterSnapshot, checkedHasHeaderSnapshot, recordingHasHeaderSnapshot,
                recordingHasFooterSnapshot);
    }

    private static List<Row> buildRows(List<Checklist> uncheckedItems, List<Checklist> checkedItems,
                                       List<Attachment> attachments, List<Recording> recordings,
                                       HeaderInfo headerInfo, RecordingInfo recordingInfo,
                                       boolean uncheckedHasHeader, boolean uncheckedHasFooter,
                                       boolean checkedHasHeader, boolean recordingHasHeader,
                                       boolean recordingHasFooter) {
        List<Row> rows = new ArrayList<>();
        if (uncheckedHasHeader) {
            // The attachment list is copied, so later changes to the caller's list do not alter
            // this row; content then compares the two copies with List.equals.
            rows.add(new Row(ATTACHMENT_HEADER, null, new ArrayList<>(attachments)));
        }
        // Only the items that ChecklistAdapter.visibleItems returns get rows; the item id is the
        // identity and the Checklist itself, compared with its equals, is the content.
        for (Checklist checklist : ChecklistAdapter.visibleItems(uncheckedItems)) {
            rows.add(new Row(UNCHECKED_ITEM, checklist.getId(), checklist));
        }
        if (uncheckedHasFooter) {
            // A footer has no state, and Objects.equals(null, null) is true, so two footers always
            // count as unchanged.
            rows.add(new Row(ADD_ITEM_FOOTER, null, null));
        }
        if (checkedHasHeader) {
            // HeaderInfo is the content, so a change of text or visibility rebinds the header in
            // place instead of replacing it.
            rows.add(new Row(CHECKED_HEADER, null, headerInfo));
        }
        for (Checklist checklist : ChecklistAdapter.visibleItems(checkedItems)) {
            rows.add(new Row(CHECKED_ITEM, checklist.getId(), checklist));
        }
        if (recordingHasHeader) {
            rows.add(new Row(RECORDING_HEADER, null, null));
        }
        for (Recording recording : recordings) {
            // The row of the recording being played also shows the player state.
            Object playing = recordingInfo != null && recording.equals(recordingInfo.getRecording())
                    ? recordingInfo : null;
            // Content is a two-element array compared element by element; when playback moves from
            // recording A to B, both rows keep their ids but their second element changes
            // (RecordingInfo to null, null to RecordingInfo), so both rebind.
            rows.add(new Row(RECORDING_ITEM, recording.getStableId(), new Object[]{recording, playing}));
        }
        if (recordingHasFooter) {
            rows.add(new Row(RECORDING_FOOTER, null, null));
        }
        return rows;
    }

    @Override
    public int getOldListSize() {
        return oldRows.size();
    }

    @Override
    public int getNewListSize() {
        return rows.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Row oldRow = oldRows.get(oldItemPosition);
        Row row = rows.get(newItemPosition);
        // Headers and footers have a null value, so each matches the row of the same kind in the
        // other list.
        return oldRow.kind == row.kind && Objects.equals(oldRow.value, row.value);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Row oldRow = oldRows.get(oldItemPosition);
        Row row = rows.get(newItemPosition);
        // Only recording rows hold an array, and DiffUtil asks this only for rows that
        // areItemsTheSame matched, so the old row holds an array too; Arrays.equals compares the
        // recording and player-state elements rather than array identity.
        if (row.state instanceof Object[]) {
            return java.util.Arrays.equals((Object[]) oldRow.state, (Object[]) row.state);
        }
        return Objects.equals(oldRow.state, row.state);
    }
}
