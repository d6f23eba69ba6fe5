/*
 * Gives RecordingAdapter the note, its recordings and playback state, and the views used to map
 * clicks. It also receives play and delete requests.
 */
package com.meltevia.wenote.recording;

import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Recording;

import java.util.List;

public interface RecordingAdapterCallbacks {
    Note getNote();

    List<Recording> getRecordings();

    RecordingInfo getRecordingInfo();

    RecyclerView getRecyclerView();

    boolean isLightTheme();

    boolean isPlaying(Recording recording);

    /**
     * Both requests take the position within the recording section, not the adapter position.
     */
    void playRecording(int position);

    void deleteRecording(int position);

    SectionedRecyclerViewAdapter getSectionIndexer();
}
