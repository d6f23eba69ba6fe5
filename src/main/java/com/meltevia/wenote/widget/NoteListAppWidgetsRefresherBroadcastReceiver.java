package com.meltevia.wenote.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The midnight alarm: redraws the note list widgets so relative reminder times stay right.
 */
public class NoteListAppWidgetsRefresherBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new NoteListAppWidgetsRefresherThread(this, goAsync()).start();
    }

}
