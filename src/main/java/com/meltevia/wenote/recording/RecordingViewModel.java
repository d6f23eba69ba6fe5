package com.meltevia.wenote.recording;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.meltevia.wenote.model.Recording;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class RecordingViewModel extends ViewModel {
    private final MutableLiveData<Recording> selectedRecording = new MutableLiveData<>();
    /**
     * Copy-on-write, so tasks can be added from any thread while another thread iterates.
     */
    private final List<Future<?>> pendingTasks = new CopyOnWriteArrayList<>();

    public void addTask(Future<?> task) {
        pendingTasks.add(task);
    }

    public MutableLiveData<Recording> getSelectedRecording() {
        return selectedRecording;
    }

    /**
     * An empty list counts as all done.
     */
    public boolean allTasksDone() {
        for (Future<?> task : pendingTasks) {
            if (!task.isDone()) {
                return false;
            }
        }

        return true;
    }

    public void removeCompletedTasks() {
        // Walks backwards, so remove(i) shifts only entries already visited; with [done, busy,
        // done], indexes 2 and 0 go and the busy task remains.
        for (int i = pendingTasks.size() - 1; i >= 0; --i) {
            Future<?> task = pendingTasks.get(i);
            if (task.isDone()) {
                pendingTasks.remove(i);
            }
        }
    }
}
