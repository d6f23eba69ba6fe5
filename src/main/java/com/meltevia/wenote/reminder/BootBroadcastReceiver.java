/*
 * On any broadcast it receives, cancels queued BootBroadcastReceiverWorker requests and enqueues a
 * new one-time request. The request is tagged with the worker's class name so the next cancel can
 * find it. The rescheduling itself runs in the worker, not in onReceive.
 */
package com.meltevia.wenote.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkManager workManager = WorkManager.getInstance();
        workManager.cancelAllWorkByTag(BootBroadcastReceiverWorker.class.getName());
        OneTimeWorkRequest bootBroadcastReceiverWorkRequest
                = new OneTimeWorkRequest.Builder(BootBroadcastReceiverWorker.class)
                .addTag(BootBroadcastReceiverWorker.class.getName())
                .build();
        workManager.enqueue(bootBroadcastReceiverWorkRequest);
    }

}
