/*
 * Shows search results in one RecyclerView with three NoteSections, fed by the notes,
 * archivedNotes and trashedNotes lists through getSectionNotes. onSearch hands the trimmed keyword
 * to the activity-scoped NoteListViewModel. Each list it publishes reaches setNotes, which splits
 * it by the trashed and archived flags, updates section states and headers, diffs against the
 * saved snapshot with NotesDiff, and then saves the new snapshot. A tap opens the note in
 * NewGenericFragmentActivity, first through a password dialog when the note is locked, and the
 * editor result is applied through NoteViewModel.
 */
package com.meltevia.wenote.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.LayoutType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.decoration.NoteItemDecoration;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.NoteListViewModel;
import com.meltevia.wenote.model.NoteViewModel;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.note.NoteListAdapter;
import com.meltevia.wenote.note.NoteListView;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.note.NoteSectionListener;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.repository.PasswordRepository;

import java.util.ArrayList;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * Lists the notes whose text holds the keyword: the notes, then the archived ones and the trashed
 * ones under their headers. Tapping a note opens it in the editor; a locked note asks for the
 * password first. A blank keyword lists nothing.
 */
public class SearchFragment extends Fragment implements NoteListView, InputPasswordListener {
    /**
     * Request codes that onActivityResult and onPasswordResult use to tell the editor's result
     * from the password dialog's.
     */
    private static final int REQUEST_CODE_VIEW_SINGLE_NOTE = 1;
    private static final int REQUEST_CODE_PASSWORD = 10;

    private RecyclerView recyclerView;
    private SectionedRecyclerViewAdapter adapter;
    private NoteSection notesSection;
    private NoteSection archiveSection;
    private NoteSection trashSection;

    private NoteListViewModel searchViewModel;
    private NoteViewModel noteViewModel;

    /**
     * These are the live lists the sections display through getSectionNotes, so they are cleared
     * and refilled in place and never replaced.
     */
    private final List<Note> notes = new ArrayList<>();
    private final List<Note> archivedNotes = new ArrayList<>();
    private final List<Note> trashedNotes = new ArrayList<>();
    private String keyword;

    // The last shown state, the "old" side of the next diff.
    private final List<Note> oldNotes = new ArrayList<>();
    /**
     * These are separate lists from the live ones, so clearing notes on the next result leaves the
     * old side of the diff intact.
     */
    private final List<Note> oldArchivedNotes = new ArrayList<>();
    private final List<Note> oldTrashedNotes = new ArrayList<>();
    private boolean oldArchiveShown;
    private boolean oldTrashShown;
    private Section.State oldNotesState;
    private String oldKeyword;

    /**
     * Only clicks do anything. Long clicks, moves and selection are ignored, matching
     * isLongClickSupported and isSelectionMode returning false.
     */
    private final NoteSectionListener itemListener = new NoteSectionListener() {
        @Override
        public void onItemClicked(NoteSection section, View view, int position) {
            openNoteOrUnlock(section.getNotes().get(position));
        }

        @Override
        public void onItemLongClicked(NoteSection section, View view, int position) {
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onSelectionCleared() {
        }
    };

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default view model lists nothing for a blank keyword and searches otherwise.
        searchViewModel = ViewModelProviders.of(getActivity()).get(NoteListViewModel.class);
        noteViewModel = ViewModelProviders.of(getActivity()).get(NoteViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_fragment, container, false);
        recyclerView = root.findViewById(R.id.recycler_view);
        adapter = new NoteListAdapter();
        notesSection = new NoteSection(this, R.layout.search_empty_section, NoteSection.Type.Notes);
        archiveSection = new NoteSection(this, R.layout.search_empty_section, NoteSection.Type.Archive);
        trashSection = new NoteSection(this, R.layout.search_empty_section, NoteSection.Type.Trash);
        adapter.addSection(notesSection);
        adapter.addSection(archiveSection);
        adapter.addSection(trashSection);
        // No section starts with a header. setNotes turns the archive and trash headers on once
        // those lists have notes.
        notesSection.setHasHeader(false);
        archiveSection.setHasHeader(false);
        trashSection.setHasHeader(false);
        notesSection.setHasFooter(false);
        archiveSection.setHasFooter(false);
        trashSection.setHasFooter(false);
        // The notes section starts EMPTY, so it shows one state row before any result arrives.
        // Archive and trash stay LOADED, matching the constant LOADED that setNotes passes for
        // them to NotesDiff.
        notesSection.setState(Section.State.EMPTY);
        archiveSection.setState(Section.State.LOADED);
        trashSection.setState(Section.State.LOADED);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new NoteItemDecoration());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // This saves the initial empty state as the old side, so the first diff in setNotes
        // compares against what the adapter shows right now.
        saveSnapshot();

        // Observers left from an earlier view are removed first, so a recreated view gets only one
        // call of setNotes per result.
        searchViewModel.getNotes().removeObservers(getViewLifecycleOwner());
        searchViewModel.getNotes().observe(getViewLifecycleOwner(), this::setNotes);
        return root;
    }

    public void onSearch(SearchView searchView, String query) {
        // trimOrNull turns the text into the keyword. onFooterBound treats a null keyword as no
        // search yet.
        keyword = AppUtils.trimOrNull(query);
        searchViewModel.setKeyword(keyword);
    }

    /**
     * Trashed takes precedence over archived: a note with both flags goes only to trashedNotes.
     * openNote uses the same order.
     */
    private void setNotes(List<Note> result) {
        notes.clear();
        archivedNotes.clear();
        trashedNotes.clear();
        for (Note note : result) {
            PlainNote plainNote = note.getPlainNote();
            if (plainNote.isTrashed()) {
                trashedNotes.add(note);
            } else if (plainNote.isArchived()) {
                archivedNotes.add(note);
            } else {
                notes.add(note);
            }
        }
        notesSection.setState(notes.isEmpty() ? Section.State.EMPTY : Section.State.LOADED);
        archiveSection.setHasHeader(!archivedNotes.isEmpty());
        trashSection.setHasHeader(!trashedNotes.isEmpty());

        // The keyword is captured for this diff and then stored as oldKeyword by saveSnapshot, so
        // the next result compares against it.
        String shownKeyword = keyword;
        // The state and header of each section are read after they were set above, so the new side
        // matches what the adapter now holds.
        NotesDiff diff = new NotesDiff(notes, oldNotes, archivedNotes, oldArchivedNotes,
                trashedNotes, oldTrashedNotes,
                archiveSection.hasHeader(), oldArchiveShown, trashSection.hasHeader(), oldTrashShown,
                notesSection.getState(), oldNotesState, Section.State.LOADED, Section.State.LOADED,
                Section.State.LOADED, Section.State.LOADED, shownKeyword, oldKeyword);
        // The diff is dispatched only after the lists and sections already hold the new rows, so
        // rebinds read the new data.
        DiffUtil.calculateDiff(diff).dispatchUpdatesTo(adapter);
        saveSnapshot();
    }

    private void saveSnapshot() {
        oldNotes.clear();
        // Copies are stored rather than the live lists, which are cleared and refilled on the next
        // result.
        oldNotes.addAll(Note.copy(notes));
        oldArchivedNotes.clear();
        oldArchivedNotes.addAll(Note.copy(archivedNotes));
        oldTrashedNotes.clear();
        oldTrashedNotes.addAll(Note.copy(trashedNotes));
        oldArchiveShown = archiveSection.hasHeader();
        oldTrashShown = trashSection.hasHeader();
        oldNotesState = notesSection.getState();
        oldKeyword = keyword;
    }

    /**
     * The notes the list shows now, in order: notes, archived, trashed.
     */
    public List<Note> getShownNotes() {
        // A new list is built on each call, so callers may change it without touching the
        // sections.
        List<Note> shown = new ArrayList<>(notes);
        shown.addAll(archivedNotes);
        shown.addAll(trashedNotes);
        return shown;
    }

    private void openNoteOrUnlock(Note note) {
        if (note.getPlainNote().isLocked()) {
            // The stored password is read once. A null password means none has been set up yet,
            // and showPasswordDialog then offers to create one.
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this,
                    password -> showPasswordDialog(note, password));
        } else {
            openNote(note);
        }
    }

    private void showPasswordDialog(Note note, Password password) {
        if (password == null) {
            SetupPasswordDialogFragment dialogFragment = SetupPasswordDialogFragment.newInstance(note);
            dialogFragment.setTargetFragment(this, REQUEST_CODE_PASSWORD);
            dialogFragment.show(getFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
        } else {
            PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Edit, note, this,
                    REQUEST_CODE_PASSWORD, getActivity());
        }
    }

    private void openNote(Note note) {
        PlainNote plainNote = note.getPlainNote();
        // The editor gets the fragment type of the note's place, with trash checked first as in
        // setNotes.
        FragmentType fragmentType = plainNote.isTrashed() ? FragmentType.Trash
                : plainNote.isArchived() ? FragmentType.Archive : FragmentType.Notes;
        Intent intent = new Intent(getContext(), NewGenericFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        intent.putExtra("INTENT_EXTRA_FRAGMENT_TYPE", (Parcelable) fragmentType);
        // The result comes back under REQUEST_CODE_VIEW_SINGLE_NOTE to onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_VIEW_SINGLE_NOTE);
    }

    @Override
    public void onPasswordResult(int requestCode, Note note) {
        // A null note or another request code opens nothing.
        if (requestCode == REQUEST_CODE_PASSWORD && note != null) {
            openNote(note);
        }
    }

    @Override
    public void onPasswordCancelled() {
        // On cancel, the fragment registers itself again with PasswordListenerRegistry.
        PasswordListenerRegistry.register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other request codes go to the superclass.
        if (requestCode != REQUEST_CODE_VIEW_SINGLE_NOTE) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The editor's outcome is applied through NoteViewModel. The search list then updates when
        // the view model publishes new notes.
        NewNoteChecklistLauncherFragmentActivity.applyEditorResult(noteViewModel, resultCode, data);
    }

    // NoteListView

    @Override
    public List<Note> getSectionNotes(NoteSection section) {
        // Any type other than Archive or Trash gets the live notes list.
        switch (section.getType()) {
            case Archive:
                return archivedNotes;
            case Trash:
                return trashedNotes;
            default:
                return notes;
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public SectionedRecyclerViewAdapter getSectionedAdapter() {
        return adapter;
    }

    @Override
    public LayoutType getLayoutType() {
        // The search list always uses LayoutType.All, one column through the LinearLayoutManager.
        return LayoutType.All;
    }

    @Override
    public int getSpacerHeight(NoteSection section) {
        // No spacing, header padding or header text is needed, since headers come only from
        // setNotes.
        return 0;
    }

    @Override
    public int getHeaderTopPadding(NoteSection section) {
        return 0;
    }

    @Override
    public CharSequence getHeaderText(NoteSection section) {
        return null;
    }

    @Override
    public Note getCurrentNote() {
        // The search screen keeps no current note, so setCurrentNote ignores its argument.
        return null;
    }

    @Override
    public void setCurrentNote(Note note) {
    }

    @Override
    public boolean isLabelVisible() {
        return true;
    }

    @Override
    public boolean isItemSelected(NoteSection section, int position) {
        return false;
    }

    @Override
    public long getActiveDateTimestamp(NoteSection section) {
        return 0;
    }

    @Override
    public ReminderDisplayMode getReminderDisplayMode() {
        // Reminders in results show the active date and time.
        return ReminderDisplayMode.ACTIVE_DATE_AND_TIME;
    }

    @Override
    public NoteSectionListener getItemListener() {
        return itemListener;
    }

    @Override
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public boolean isLongClickSupported() {
        return false;
    }

    @Override
    public View.OnClickListener getFooterClickListener() {
        return null;
    }

    @Override
    public void onFooterBound(NoteSection.FooterViewHolder holder) {
        // A null keyword shows the search hint. A typed keyword with nothing to show shows the
        // no-results text.
        holder.label.setText(keyword == null ? R.string.search_hint_text : R.string.search_no_results);
    }

    @Override
    public void invalidateSpanAssignments() {
    }
}
