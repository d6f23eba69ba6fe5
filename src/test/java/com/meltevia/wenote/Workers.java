package com.meltevia.wenote;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Builds a worker the way WorkManager does, so a test can call its doWork() directly, and runs
 * work off the main thread as a worker would.
 */
public final class Workers {
    private Workers() {
    }

    /**
     * Runs database work off the main thread, where Room allows it, and returns its result.
     */
    public static <T> T inBackground(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static <W extends ListenableWorker> W create(Context context, Class<W> type, Data input) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Runnable::run, null, null, null, null);
        try {
            return type.getConstructor(Context.class, WorkerParameters.class).newInstance(context, parameters);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
