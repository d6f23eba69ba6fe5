/*
 * Gives each note list widget its row factory, built on the application context from the intent
 * that the widget's provider set as remote adapter.
 */
package com.meltevia.wenote.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the note list widget its rows.
 */
public class NoteListAppWidgetRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NoteListAppWidgetRemoteViewsFactory(getApplicationContext(), intent);
    }

}
