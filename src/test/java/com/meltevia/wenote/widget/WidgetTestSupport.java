package com.meltevia.wenote.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.repository.NoteRepository2;

import java.util.Collections;

/**
 * What the widget tests share: waiting for the widget code's work, notes in the database, laying
 * out a list and clicking a widget button.
 */
final class WidgetTestSupport {
    private WidgetTestSupport() {
    }

    static void idle() throws Exception {
        // Work the widget code hands to the IO executor, then what it posts back.
        for (int i = 0; i < 3; i++) {
            AppUtils.getIoExecutor().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static <T> T onDatabase(java.util.concurrent.Callable<T> callable) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(callable);
        com.meltevia.wenote.repository.DatabaseSync.getExecutor().execute(task);
        return task.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    static long insertNote(String title, String body) throws Exception {
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setTitle(title);
        plainNote.setBody(body);
        return onDatabase(() -> NoteRepository2.INSTANCE.insertNote(note, Collections.emptyList()));
    }

    /**
     * Lays out a list until the rows the database delivers are in it.
     */
    static RecyclerView laidOut(RecyclerView list) throws Exception {
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            idle();
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            Thread.sleep(20);
        }
        return list;
    }

    /**
     * Clicks a widget button. A click that sends a broadcast to the provider is delivered to it,
     * as the system delivers an explicit broadcast.
     */
    static Intent clickAndGetStarted(Application app, View root, int id) throws Exception {
        int sent = shadowOf(app).getBroadcastIntents().size();
        root.findViewById(id).performClick();
        idle();
        java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
            String receiver = broadcast.getComponent() == null ? "" : broadcast.getComponent().getClassName();
            if (receiver.equals(QuickAddAppWidgetProvider.class.getName())) {
                new QuickAddAppWidgetProvider().onReceive(app, broadcast);
            } else if (receiver.equals(NoteListAppWidgetProvider.class.getName())) {
                new NoteListAppWidgetProvider().onReceive(app, broadcast);
            }
        }
        idle();
        return shadowOf(app).getNextStartedActivity();
    }
}
