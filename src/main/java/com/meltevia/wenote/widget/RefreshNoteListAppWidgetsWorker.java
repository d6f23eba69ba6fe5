/*
 * WorkManager job that refreshes every note-list widget and always reports success.
 */
package com.meltevia.wenote.widget;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RefreshNoteListAppWidgetsWorker extends Worker {

  /**
   * Static, so doWork calls from separate instances of this worker take turns.
   */
  private static final Object lock = new Object();

  public RefreshNoteListAppWidgetsWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }

  @Override
  public ListenableWorker.Result doWork() {
    synchronized (lock) {
      return refreshWidgets();
    }
  }

  public ListenableWorker.Result refreshWidgets() {
    AppWidgetUtils.updateNoteListWidgets();
    return ListenableWorker.Result.success();
  }
}
