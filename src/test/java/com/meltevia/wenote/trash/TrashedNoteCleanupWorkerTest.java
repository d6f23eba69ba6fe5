/*
 * Tests the worker that purges old trashed notes and the scheduling around it. The first test
 * stores notes trashed 40 days and 1 day ago plus an untrashed one, then runs doWork on the
 * database thread. It reads two repository queries back to see which notes remain. The other tests
 * check that scheduling twice leaves one enqueued job under the worker's class-name tag. They also
 * check that starting MainActivity turns the purge into a JobScheduler job whose service the
 * manifest declares.
 */
package com.meltevia.wenote.trash;

import static com.meltevia.wenote.ListsTestRig.insert;
import static com.meltevia.wenote.ListsTestRig.newNote;
import static com.meltevia.wenote.ListsTestRig.onDb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.repository.NoteRepository2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TrashedNoteCleanupWorkerTest {
    /**
     * 24L makes the whole product a long: a day is 86,400,000 ms, and 40 days is 3,456,000,000 ms,
     * which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static void insertNote(String title, boolean trashed, long trashedTimestamp) {
        Note note = newNote(title, "");
        note.getPlainNote().setTrashed(trashed);
        note.getPlainNote().setTrashedTimestamp(trashedTimestamp);
        insert(note);
    }

    /**
     * Sorting makes the comparison independent of the order the query returns.
     */
    private static List<String> titles(List<Note> notes) {
        List<String> titles = new ArrayList<>();
        for (Note note : notes) {
            titles.add(note.getPlainNote().getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void purgeDeletesOnlyNotesTrashedLongerThanTheLimit() {
        long now = System.currentTimeMillis();
        // The test expects 40 days to be past the purge limit and one day to be within it.
        insertNote("old trash", true, now - 40 * DAY);
        insertNote("new trash", true, now - DAY);
        insertNote("kept note", false, 0);

        // Runnable::run as the executor runs any task on the calling thread; the worker is then
        // constructed directly instead of through WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, null, null, null);
        TrashedNoteCleanupWorker worker =
                new TrashedNoteCleanupWorker(RuntimeEnvironment.getApplication(), parameters);
        assertEquals(ListenableWorker.Result.success(), onDb(worker::doWork));

        // Of the two trashed notes only "new trash" is returned, so "old trash" was deleted; the
        // untrashed note comes back from the second query.
        assertEquals(Collections.singletonList("new trash"),
                titles(onDb(NoteRepository2.INSTANCE::getLockedNotes)));
        assertEquals(Collections.singletonList("kept note"),
                titles(onDb(NoteRepository2.INSTANCE::getArchivedNotes)));
    }

    @Test
    public void schedulingQueuesOneDelayedCleanup() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Called twice; a single enqueued entry shows the second call did not add another copy.
        TrashWorkScheduler.scheduleCleanupWork();
        TrashWorkScheduler.scheduleCleanupWork();
        int enqueued = 0;
        // WorkManager tags each request with its worker's fully qualified class name, so this
        // finds the cleanup work however it was enqueued.
        for (WorkInfo info : workManager.getWorkInfosByTag("com.meltevia.wenote.trash.TrashedNoteCleanupWorker").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                enqueued++;
            }
        }
        assertEquals(1, enqueued);
    }

    @Test
    public void appStartSchedulesThePurgeOnAServiceThatTheManifestDeclares() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Building MainActivity plays the app start that schedules the purge.
        Robolectric.buildActivity(MainActivity.class).setup();
        // WorkManager's tasks run in order, so the query returns once the purge is handed on.
        List<WorkInfo> purges = WorkManager.getInstance(app)
                .getWorkInfosByTag("com.meltevia.wenote.trash.TrashedNoteCleanupWorker").get();
        assertEquals(1, purges.size());

        // The WorkManager id is matched against each pending job's EXTRA_WORK_SPEC_ID extra to
        // find the JobScheduler job it became.
        String workId = purges.get(0).getId().toString();
        ComponentName service = null;
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (workId.equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) {
                service = job.getService();
            }
        }
        // getServiceInfo throws NameNotFoundException for a component the manifest lacks, which
        // fails the test.
        assertNotNull(app.getPackageManager().getServiceInfo(service, 0));
    }
}
