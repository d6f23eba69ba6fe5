package com.meltevia.wenote.checklist;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * The one RecyclerView adapter of the checklist editor. It joins the unchecked items, the checked
 * items and the recordings, each a section, in that order.
 */
public class MergedAdapter extends SectionedRecyclerViewAdapter {
}
