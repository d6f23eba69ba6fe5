package com.meltevia.wenote.attachment;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Activity-scoped holder of the attachment results on their way to the editor, and of the
 * futures of the file jobs that produce them. CopyOnWriteArrayList allows adding tasks while
 * another thread iterates.
 */
public class AttachmentViewModel extends ViewModel {
    private final MutableLiveData<AttachmentResult> attachmentLiveData = new MutableLiveData<>();
    private final List<Future<?>> pendingTasks = new CopyOnWriteArrayList<>();

    public MutableLiveData<AttachmentResult> getAttachmentLiveData() {
        return attachmentLiveData;
    }

    /**
     * Same as getAttachmentLiveData.
     */
    public MutableLiveData<AttachmentResult> getLiveData() {
        return attachmentLiveData;
    }

    /**
     * Same as getAttachmentLiveData.
     */
    public MutableLiveData<AttachmentResult> getAttachmentResultLiveData() {
        return attachmentLiveData;
    }

    public void addTask(Future<?> task) {
        pendingTasks.add(task);
    }

    /**
     * Same as addTask.
     */
    public void trackFuture(Future<?> task) {
        addTask(task);
    }

    /**
     * Same as addTask.
     */
    public void setFuture(Future<?> task) {
        addTask(task);
    }

    /**
     * True when every tracked job has finished; also true with none tracked.
     */
    public boolean isIdle() {
        for (Future<?> task : pendingTasks) {
            if (!task.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as isIdle.
     */
    public boolean isReady() {
        return isIdle();
    }

    /**
     * Drops finished jobs, walking backwards so removal never shifts unchecked entries.
     */
    public void removeCompletedTasks() {
        for (int i = pendingTasks.size() - 1; i >= 0; --i) {
            if (pendingTasks.get(i).isDone()) {
                pendingTasks.remove(i);
            }
        }
    }

    /**
     * Called right after a job is tracked. Same as removeCompletedTasks.
     */
    public void notifyStarted() {
        removeCompletedTasks();
    }

    /**
     * Same as removeCompletedTasks.
     */
    public void startLoading() {
        removeCompletedTasks();
    }

    /**
     * Same as removeCompletedTasks.
     */
    public void watchFuture() {
        removeCompletedTasks();
    }
}
