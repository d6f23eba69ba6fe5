package com.meltevia.wenote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NoteSection;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

/**
 * Shared steps of the archive, trash, tab settings and search tests: notes in the database, the
 * main activity on a drawer screen, and the clicks a user makes on a note list.
 */
public final class ListsTestRig {
    private ListsTestRig() {
    }

    /**
     * Runs work on the database thread, after everything queued before it, and returns its result.
     */
    public static <T> T onDb(Supplier<T> work) {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        DatabaseSync.getExecutor().execute(() -> {
            try {
                result.set(work.get());
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    /**
     * Lets queued database work, Room's queries and then LiveData deliveries on the main looper
     * finish.
     */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            onDb(() -> null);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Also lets the list's item animations run to their end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static Note newNote(String title, String body) {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setTitle(title);
        plainNote.setBody(body);
        plainNote.setSearchedString(AppUtils.buildShareText(plainNote.getType(), false, title, body));
        return note;
    }

    public static long insert(Note note) {
        return onDb(() -> NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList()));
    }

    public static Note find(long id) {
        return onDb(() -> NoteRepository2.INSTANCE.getNoteById(id));
    }

    public static MainActivity openScreen(int navItemId) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(navItemId));
        settle();
        return activity;
    }

    /**
     * The card views of the list, in adapter order, after a layout pass.
     */
    /**
     * Measures and lays out the view on a tall phone screen, so that a list binds its rows.
     */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    public static List<View> cards(RecyclerView recyclerView) {
        layOut(recyclerView);
        SectionedRecyclerViewAdapter adapter = (SectionedRecyclerViewAdapter) recyclerView.getAdapter();
        List<View> cards = new java.util.ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (adapter.getSectionForPosition(position) instanceof NoteSection
                    && adapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM_LOADED) {
                cards.add(recyclerView.findViewHolderForAdapterPosition(position).itemView);
            }
        }
        return cards;
    }

    /**
     * Long-presses the first card (which starts the action mode) and picks a menu item of it.
     */
    public static void selectFirstAndPick(MainActivity activity, RecyclerView recyclerView, int menuItemId) {
        cards(recyclerView).get(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        actionMode(activity).getMenu().performIdentifierAction(menuItemId, 0);
        settle();
    }

    private static ActionMode actionMode(MainActivity activity) {
        try {
            Field field = MainActivity.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps the action ("Undo") of the snackbar the activity shows.
     */
    public static void tapSnackbarAction(MainActivity activity) {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
    }
}
