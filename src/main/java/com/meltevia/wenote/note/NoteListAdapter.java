package com.meltevia.wenote.note;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * The sectioned adapter of the note lists. Cards keep their adapter position as a stable id is not
 * needed; sections are added by the hosting screen.
 */
public class NoteListAdapter extends SectionedRecyclerViewAdapter {
}
