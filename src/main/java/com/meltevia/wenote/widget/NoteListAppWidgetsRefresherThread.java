/*
 * Does widget refresh work off the main thread on behalf of a broadcast receiver. If any note-list
 * widget config exists, it updates the note-list widgets; otherwise it cancels the midnight
 * refresher. The finally block finishes the receiver's PendingResult even when the work throws, so
 * the broadcast is always completed.
 */
package com.meltevia.wenote.widget;

import android.content.BroadcastReceiver;

import com.meltevia.wenote.repository.NoteListConfigRepository;

class NoteListAppWidgetsRefresherThread extends Thread {
  final NoteListAppWidgetsRefresherBroadcastReceiver receiver;
  final BroadcastReceiver.PendingResult pendingResult;

  NoteListAppWidgetsRefresherThread(
      NoteListAppWidgetsRefresherBroadcastReceiver receiver,
      BroadcastReceiver.PendingResult pendingResult) {
    super();
    this.receiver = receiver;
    this.pendingResult = pendingResult;
  }

  @Override
  public void run() {
    try {
      if (NoteListConfigRepository.INSTANCE.hasNoteListConfig()) {
        AppWidgetUtils.updateNoteListWidgets();
      } else {
        AppWidgetUtils.cancelMidnightRefresher();
      }
    } finally {
      // A null result is tolerated so the thread can run without a pending broadcast.
      if (pendingResult != null) {
        pendingResult.finish();
      }
    }
  }
}
