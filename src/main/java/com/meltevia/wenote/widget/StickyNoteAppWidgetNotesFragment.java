/*
 * Shows the notes that can be picked for a sticky-note widget, in one SectionedRecyclerViewAdapter
 * with three sections: active, archived and trashed notes. onCreateView builds the sections, saves
 * an empty baseline snapshot and starts observing the activity-scoped NoteListViewModel. Each
 * emission goes to applyNotes. It sorts the notes with the widget sort info and keeps only those
 * matching the activity's template name. It splits them into the three lists, updates the section
 * headers, states and layout manager, and dispatches a DiffUtil diff against the previous
 * snapshot. Layout and sort dialogs report back through onLayoutChanged and onSortChanged. Item
 * clicks are forwarded to the configure activity.
 */
package com.meltevia.wenote.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;


import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.Layout;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteListViewModel;
import com.meltevia.wenote.model.NoteListViewModelFactory;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.note.CompactGridSpanSizeLookup;
import com.meltevia.wenote.note.GridSpanSizeLookup;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.note.NoteListAdapter;
import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.note.NoteSectionListener;
import com.meltevia.wenote.note.layout.LayoutPickerDialog;
import com.meltevia.wenote.note.layout.NoteLayoutHost;
import com.meltevia.wenote.note.sort.NoteAdapterHost;
import com.meltevia.wenote.note.sort.SortDialogFragment;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.search.NotesDiff;
import com.meltevia.wenote.search.SearchView;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

public class StickyNoteAppWidgetNotesFragment extends Fragment implements NoteListView, NoteAdapterHost,
        NoteLayoutHost
{
    /**
     * The old lists hold the snapshot from the last saveSnapshot and are the old side of every
     * NotesDiff.
     */
    private final List<Note> oldNotes = new ArrayList<>();
    private final List<Note> oldArchivedNotes = new ArrayList<>();
    private final List<Note> oldTrashedNotes = new ArrayList<>();
    /**
     * These live lists back the sections through getSectionNotes. applyNotes clears and refills
     * them in place, so the sections keep seeing the same list objects.
     */
    private final List<Note> notes = new ArrayList<>();
    private final List<Note> archivedNotes = new ArrayList<>();
    private final List<Note> trashedNotes = new ArrayList<>();
    private final NoteSectionListener sectionListener = new SectionActionListener();
    private final NotesObserver notesObserver = new NotesObserver();
    private final View.OnClickListener addNoteClickListener = new AddNoteClickListener();
    private NoteSection notesSection;
    private NoteSection archiveSection;
    private NoteSection trashSection;
    /**
     * Header visibility at snapshot time. Because headers are shown only for non-empty sections,
     * this tells the diff whether the section was visible.
     */
    private boolean archiveSectionShown;
    private boolean trashSectionShown;
    /**
     * Section states at snapshot time, compared with the new states inside NotesDiff.
     */
    private Section.State notesSectionState;
    private Section.State archiveSectionState;
    private Section.State trashSectionState;
    /**
     * Template name at snapshot time, passed to NotesDiff next to the current name so that a
     * change of name can be detected.
     */
    private String templateName;
    private NoteListViewModel notesViewModel;

    private RecyclerView recyclerView;
    SectionedRecyclerViewAdapter adapter;

    /**
     * List and CompactList both use a LinearLayoutManager. This flag records which of them is
     * showing, so a switch between them can be detected even though the manager stays the same.
     */
    private boolean usingCompactList;

    public static StickyNoteAppWidgetNotesFragment newInstance()
    {
        return new StickyNoteAppWidgetNotesFragment();
    }

    private void updateSections()
    {
        // The notes section never shows a header. Archive and trash show one only when they hold
        // notes.
        notesSection.setHasHeader(false);
        if (archivedNotes.isEmpty()) {
            archiveSection.setHasHeader(false);
        } else {
            archiveSection.setHasHeader(true);
        }
        if (trashedNotes.isEmpty()) {
            trashSection.setHasHeader(false);
        } else {
            trashSection.setHasHeader(true);
        }
        // The notes section shows its empty state only when all three lists are empty. For
        // example, with no active notes but two archived ones, it stays LOADED with zero items and
        // the archive section is shown.
        if (notes.isEmpty() && archivedNotes.isEmpty() && trashedNotes.isEmpty()) {
            notesSection.setState(Section.State.EMPTY);
        } else {
            notesSection.setState(Section.State.LOADED);
        }
        archiveSection.setState(Section.State.LOADED);
        trashSection.setState(Section.State.LOADED);
    }

    /**
     * Class equality is used instead of instanceof, so only exact StaggeredGridLayoutManager or
     * GridLayoutManager instances report a span count. Returns -1 when there is no manager. In
     * updateLayoutManager it is only reached after the class check has passed.
     */
    private int getSpanCount()
    {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return -1;
        }

        if (StaggeredGridLayoutManager.class.equals(layoutManager.getClass())) {
            StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) layoutManager;
            return lm.getSpanCount();
        }

        if (GridLayoutManager.class.equals(layoutManager.getClass())) {
            GridLayoutManager lm = (GridLayoutManager) layoutManager;
            return lm.getSpanCount();
        }

        AppUtils.requireTrue(false);
        return -1;
    }

    /**
     * Returns null when no manager is set yet. LinearLayoutManager.class.equals(null) is then
     * false, so updateLayoutManager installs one.
     */
    private Class getLayoutManagerClass()
    {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return null;
        }

        return layoutManager.getClass();
    }

    /**
     * Returns null when the fragment is not hosted by the configure activity, including when
     * getActivity() is null. It also returns null when the trimmed name is blank, so callers only
     * ever see a non-blank name or null.
     */
    private String getTemplateName()
    {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof StickyNoteAppWidgetConfigureFragmentActivity)) {
            return null;
        }

        String name = ((StickyNoteAppWidgetConfigureFragmentActivity) activity).getTemplateName();
        name = AppUtils.trimOrNull(name);
        if (AppUtils.isBlank(name)) {
            return null;
        }
        
        return name;
    }

    private void updateLayoutManager()
    {
        // Returns until onCreateView has created the recycler view, because onLayoutChanged can
        // call this at any time.
        if (recyclerView == null) {
            return;
        }

        // While notes are loading or empty, a plain LinearLayoutManager is used whatever layout is
        // chosen. The exact class check matters because GridLayoutManager extends
        // LinearLayoutManager.
        if (notesSection.getState() != Section.State.LOADED){
            if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
            return;
        }

        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        switch (layout) {
            case List:
                // When a LinearLayoutManager is already installed, switching from CompactList to
                // List changes nothing the RecyclerView can see. notifyDataSetChanged forces the
                // rows to rebind. Installing a new manager lays the list out again anyway.
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else if (usingCompactList) {
                    adapter.notifyDataSetChanged();
                }
                usingCompactList = false;
                break;

            case CompactList:
                if (!LinearLayoutManager.class.equals(getLayoutManagerClass())) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                } else if (!usingCompactList) {
                    adapter.notifyDataSetChanged();
                }
                usingCompactList = true;
                break;

            case Grid: {
                // The grid is rebuilt when the manager is of another class or its span count
                // differs from AppUtils.columnCount. For example, a 2-span grid with a column
                // count of 3 is replaced by a new 3-span GridLayoutManager. usingCompactList is
                // left as it is in all grid cases.
                if (!GridLayoutManager.class.equals(getLayoutManagerClass()) ||
                        AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    GridLayoutManager lm = new GridLayoutManager(getContext(),
                            AppUtils.columnCount(getLayoutType()));
                    // The span size lookup receives this fragment and the new manager so it can
                    // query the sections for span sizes.
                    lm.setSpanSizeLookup(new GridSpanSizeLookup(this, lm));
                    recyclerView.setLayoutManager(lm);
                }
                break;
            }

            case CompactGrid: {
                if (!GridLayoutManager.class.equals(getLayoutManagerClass()) ||
                        AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    GridLayoutManager lm = new GridLayoutManager(getContext(),
                            AppUtils.columnCount(getLayoutType()));
                    lm.setSpanSizeLookup(new CompactGridSpanSizeLookup(this, lm));
                    recyclerView.setLayoutManager(lm);
                }
                break;
            }

            case StaggeredGrid: {
                // A staggered grid needs no span lookup. The same class-or-column-count test
                // decides whether to replace it.
                if (!StaggeredGridLayoutManager.class.equals(getLayoutManagerClass()) ||
                        AppUtils.columnCount(getLayoutType()) != getSpanCount()) {
                    StaggeredGridLayoutManager lm = new StaggeredGridLayoutManager(
                            AppUtils.columnCount(getLayoutType()),
                            StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(lm);
                }
                break;
            }

            // Any other Layout value fails the AppUtils.requireTrue check.
            default:
                AppUtils.requireTrue(false);
                break;
        }
    }

    // Remembers the current lists and section states so the next update can be diffed against them.
    private void saveSnapshot()
    {
        // The old lists are cleared first so snapshots do not pile up across updates. They then
        // receive Note.copy results rather than the live lists that applyNotes refills.
        oldNotes.clear();
        oldArchivedNotes.clear();
        oldTrashedNotes.clear();
        oldNotes.addAll(Note.copy(notes));
        oldArchivedNotes.addAll(Note.copy(archivedNotes));
        oldTrashedNotes.addAll(Note.copy(trashedNotes));

        // Must run after updateSections, because header flags stand for section visibility.
        archiveSectionShown = archiveSection.hasHeader();
        trashSectionShown = trashSection.hasHeader();

        notesSectionState = notesSection.getState();
        archiveSectionState = archiveSection.getState();
        trashSectionState = trashSection.getState();

        // Re-reads the template name so the next diff compares against the name used for this
        // update.
        templateName = getTemplateName();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppUtils.logActivityEvent(getActivity(), "StickyNoteAppWidgetConfigureFragment");
    }

    /**
     * Builds a new checklist note with the currently selected color index and custom color, a
     * creation time of now and no reminder. It then hands the note to the launcher activity as the
     * INTENT_EXTRA_NOTE extra.
     */
    public void addChecklistNote()
    {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Checklist);
        plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
        plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
        plainNote.setCreatedTimestamp(System.currentTimeMillis());
        ReminderUtils.clearReminder(note);

        Intent intent = new Intent(getContext(), NewNoteChecklistLauncherFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        startActivity(intent);
    }

    /**
     * Same as addChecklistNote but with the Text type. The footer click listener also reaches this
     * method.
     */
    public void addTextNote()
    {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
        plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
        plainNote.setCreatedTimestamp(System.currentTimeMillis());
        ReminderUtils.clearReminder(note);

        Intent intent = new Intent(getContext(), NewNoteChecklistLauncherFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        startActivity(intent);
    }

    public void showLayoutDialog()
    {
        LayoutPickerDialog layoutPickerDialog = LayoutPickerDialog.newInstance(
                WeNoteOptions.INSTANCE.getLayout(getLayoutType()));
        // Makes this fragment the target fragment of the layout dialog; this class implements
        // NoteLayoutHost.
        layoutPickerDialog.setTargetFragment(this, 0);
        layoutPickerDialog.show(getParentFragmentManager(), "LAYOUT_DIALOG_FRAGMENT");

        AppUtils.logActivityEvent(getActivity(), "LayoutDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view model is scoped to the host activity, so it outlives this fragment's view and
        // is shared with anything else in that activity that asks for it with this class.
        NoteListViewModelFactory factory = new NoteListViewModelFactory(false, false);
        notesViewModel = ViewModelProviders.of(getActivity(), factory).get(NoteListViewModel.class);
    }

    public void showSortDialog()
    {
        SortDialogFragment sortDialogFragment = SortDialogFragment.newInstance(
                FragmentType.Notes);
        // Makes this fragment the target fragment of the sort dialog, which is opened for
        // FragmentType.Notes.
        sortDialogFragment.setTargetFragment(this, 0);
        sortDialogFragment.show(getParentFragmentManager(), "SORT_INFO_DIALOG_FRAGMENT");

        AppUtils.logActivityEvent(getActivity(), "SortInfoDialogFragment");
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    @Override
    public void invalidateSpanAssignments()
    {
        // Only a staggered grid has span assignments to reset. Other managers are left alone.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).invalidateSpanAssignments();
        }
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter()
    {
        return adapter;
    }

    @Override
    public NoteListView.ReminderDisplayMode getReminderDisplayMode()
    {
        // List layouts ask for both reminder date and time. Every grid layout asks for date or
        // time.
        Layout layout = WeNoteOptions.INSTANCE.getLayout(getLayoutType());
        if (layout == Layout.List || layout == Layout.CompactList) {
            return NoteListView.ReminderDisplayMode.ACTIVE_DATE_AND_TIME;
        } else {
            return NoteListView.ReminderDisplayMode.ACTIVE_DATE_OR_TIME;
        }
    }

    @Override
    public NoteSectionListener getItemListener()
    {
        return sectionListener;
    }

    @Override
    public View.OnClickListener getFooterClickListener()
    {
        return addNoteClickListener;
    }

    @Override
    public LayoutType getLayoutType()
    {
        // Every option lookup in this fragment, including layout and column count, uses
        // LayoutType.All.
        return LayoutType.All;
    }

    private void applyNotes(List<Note> newNotes)
    {
        // The widget sort info decides the order, not the notes screen's sort info.
        AppUtils.sortNotes(newNotes, WeNoteOptions.INSTANCE.getWidgetSortInfo());
        String name = getTemplateName();

        notes.clear();
        archivedNotes.clear();
        trashedNotes.clear();
        for (Note note : newNotes) {
            PlainNote plainNote = note.getPlainNote();
            // A note is skipped when AppUtils.stringsEqual says its searched keyword differs from
            // the current template name.
            if (!AppUtils.stringsEqual(plainNote.getSearchedKeyword(), name)) {
                continue;
            }

            // Archived is checked before trashed, so a note flagged as both goes into the archive
            // list.
            if (plainNote.isArchived()) {
                archivedNotes.add(note);
            } else if (plainNote.isTrashed()){
                trashedNotes.add(note);
            } else {
                notes.add(note);
            }
        }

        // updateSections must run before updateLayoutManager, because the manager choice depends
        // on the notes section state it sets.
        updateSections();
        updateLayoutManager();

        boolean archiveShown = archiveSection.hasHeader();
        boolean trashShown = trashSection.hasHeader();

        // These checks confirm that updateSections left only LOADED or EMPTY states, which is what
        // NotesDiff is given.
        AppUtils.requireTrue(notesSection.getState() == Section.State.LOADED ||
                notesSection.getState() == Section.State.EMPTY);
        AppUtils.requireTrue(archiveSection.getState() == Section.State.LOADED);
        AppUtils.requireTrue(trashSection.getState() == Section.State.LOADED);

        // Each argument pair puts the new value before its snapshot value: lists, header flags,
        // section states and template names.
        NotesDiff diffCallback = new NotesDiff(notes, oldNotes, archivedNotes, oldArchivedNotes,
                trashedNotes, oldTrashedNotes, archiveShown, archiveSectionShown, trashShown,
                trashSectionShown, notesSection.getState(), notesSectionState,
                archiveSection.getState(), archiveSectionState, trashSection.getState(),
                trashSectionState, name, templateName);
        DiffUtil.calculateDiff(diffCallback)
                .dispatchUpdatesTo(adapter);

        // The snapshot is taken after dispatching, so the next call diffs against what the adapter
        // now shows.
        saveSnapshot();
    }

    @Override
    public long getActiveDateTimestamp(NoteSection section)
    {
        return 0;
    }

    @Override
    public int getSpacerHeight(NoteSection section)
    {
        return 0;
    }

    /**
     * Returns the live lists, not copies, so each section always reflects the latest applyNotes.
     */
    @Override
    public List<Note> getSectionNotes(NoteSection section)
    {
        NoteSection.Type type = section.getType();
        switch (type) {
            case Notes:
                return notes;
            case Archive:
                return archivedNotes;
            case Trash:
                return trashedNotes;
            default:
                // A section type outside the three known ones fails the requireTrue check and
                // returns null.
                AppUtils.requireTrue(false);
                return null;
        }
    }

    @Override
    public CharSequence getHeaderText(NoteSection section)
    {
        return null;
    }

    @Override
    public int getHeaderTopPadding(NoteSection section)
    {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated with attachToRoot false; the fragment manager attaches it.
        View fragmentView = inflater.inflate(R.layout.sticky_note_app_widget_configure_fragment,
                container, false);

        recyclerView = (RecyclerView) fragmentView.findViewById(R.id.recycler_view);

        // Sections are added in the order notes, archive, trash, which is their order on screen.
        adapter = new NoteListAdapter();
        notesSection = new NoteSection(this, R.layout.note_empty_section, NoteSection.Type.Notes);
        archiveSection = new NoteSection(this, R.layout.note_empty_section,
                NoteSection.Type.Archive);
        trashSection = new NoteSection(this, R.layout.note_empty_section, NoteSection.Type.Trash);
        adapter.addSection(notesSection);
        adapter.addSection(archiveSection);
        adapter.addSection(trashSection);

        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new NoteItemDecoration());

        // The notes section starts in LOADING until the first emission. Archive and trash start
        // LOADED, and no section has a header.
        notesSection.setState(Section.State.LOADING);
        archiveSection.setState(Section.State.LOADED);
        trashSection.setState(Section.State.LOADED);

        notesSection.setHasHeader(false);
        archiveSection.setHasHeader(false);
        trashSection.setHasHeader(false);

        // With notes still LOADING, this installs a plain LinearLayoutManager.
        updateLayoutManager();

        ((SimpleItemAnimator) recyclerView.getItemAnimator())
                .setSupportsChangeAnimations(false);

        // The snapshot of this empty starting state is the old side of the first diff.
        saveSnapshot();

        // The view model outlives the view, so earlier observers owned by this fragment are
        // removed before observing again. Without this, a recreated view would add a second
        // observer.
        notesViewModel.getNotes().removeObservers(this);
        notesViewModel.getNotes().observe(this, notesObserver);
        // Sets the view model keyword to the template name, which is null when there is none.
        notesViewModel.setKeyword(getTemplateName());

        return fragmentView;
    }

    @Override
    public boolean isItemSelected(NoteSection section, int position)
    {
        // This assumes the host is the configure activity; the cast is not checked. A non-positive
        // plain note id means no note is chosen, so no row is selected. Otherwise the row whose
        // note id matches is selected.
        StickyNoteAppWidgetConfigureFragmentActivity activity =
                (StickyNoteAppWidgetConfigureFragmentActivity) getActivity();
        StickyNoteConfig config = activity.getStickyNoteConfig();

        long plainNoteId = config.getPlainNoteId();
        if (!AppUtils.isPositive(plainNoteId)) {
            return false;
        }

        Note note = section.getNotes().get(position);
        return plainNoteId == note.getPlainNote().getId();
    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder holder)
    {
        // Without a template name, the footer is a tappable add-note prompt. With a name, the
        // footer is not clickable, hides its icon and shows the cannot_find_template text with
        // that name.
        String name = getTemplateName();
        if (AppUtils.isBlank(name)) {
            holder.container.setClickable(true);
            holder.icon.setVisibility(View.VISIBLE);
            holder.label.setText(getString(R.string.tap_to_add_note));
        } else {
            holder.container.setClickable(false);
            holder.icon.setVisibility(View.GONE);
            holder.label.setText(getString(R.string.cannot_find_template, name));
        }
    }

    @Override
    public boolean isSelectionMode()
    {
        return false;
    }

    public void onSearchQueryChanged(SearchView searchView, String query)
    {
        // The trimmed query, or null, replaces whatever keyword the view model had, including the
        // template name set in onCreateView.
        String text = AppUtils.trimOrNull(query);
        notesViewModel.setKeyword(text);
    }

    @Override
    public Note getCurrentNote()
    {
        return null;
    }

    @Override
    public boolean isLabelVisible()
    {
        return false;
    }

    @Override
    public void setCurrentNote(Note note)
    {

    }

    @Override
    public boolean isLongClickSupported()
    {
        return false;
    }

    @Override
    public void onLayoutChanged(Layout layout)
    {
        // The layout is saved to the options first, because updateLayoutManager reads it back from
        // WeNoteOptions.
        WeNoteOptions.INSTANCE.setLayout(getLayoutType(), layout);
        updateLayoutManager();
    }

    @Override
    public void onSortChanged(SortInfo sortInfo)
    {
        // The sort info is saved first, because applyNotes reads it back. The view model's current
        // list is then reapplied without a new query.
        WeNoteOptions.INSTANCE.setWidgetSortInfo(sortInfo);

        List<Note> notes = notesViewModel.getNotes().getValue();
        applyNotes(notes);
    }

    /**
     * Only item clicks do anything. They are forwarded to the configure activity when it hosts
     * this fragment. The other callbacks are no-ops.
     */
    private class SectionActionListener implements NoteSectionListener
    {
        @Override
        public void onSelectionCleared()
        {
        }

        @Override
        public void onItemMoved(int positionStart, int itemCount)
        {
        }

        @Override
        public void onItemClicked(NoteSection section, View itemView, int position)
        {
            FragmentActivity activity = getActivity();
            if (activity instanceof StickyNoteAppWidgetConfigureFragmentActivity) {
                ((StickyNoteAppWidgetConfigureFragmentActivity) activity).
                        onSectionItemClick(section, itemView, position);
            }
        }

        @Override
        public void onItemLongClicked(NoteSection section, View itemView, int position)
        {
        }
    }

    /**
     * Runs when the footer is clicked, which onFooterBound allows only when there is no template
     * name.
     */
    private class AddNoteClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            addTextNote();
        }
    }

    /**
     * Sends every emission of the view model's notes list through applyNotes.
     */
    private class NotesObserver implements Observer<List<Note>>
    {
        @Override
        public void onChanged(List<Note> newNotes)
        {
            applyNotes(newNotes);
        }
    }
}
