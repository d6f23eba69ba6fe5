package com.meltevia.wenote.note;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.TimestampViewModel;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.Collections;

/**
 * Writes the note from the editor while it pauses, on the database executor. A note with id 0
 * gets a new row; the stored id is posted back through the view model, so the editor writes the
 * same row next time.
 */
public class SaveNoteTask implements Runnable {
    private final TimestampViewModel viewModel;
    private final Note note;

    public SaveNoteTask(TimestampViewModel viewModel, Note note) {
        this.viewModel = viewModel;
        this.note = note;
    }

    @Override
    public void run() {
        long id = NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList());
        WeNoteOptions.setSyncRequired(true);
        viewModel.setTimestamp(id);
    }
}
