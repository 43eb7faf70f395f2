/*
 * Robolectric tests that run copy, move, delete, cancel and password-locked extract jobs through
 * JobController against a bound ExecutionService, then check the files on disk and the reported
 * job queue. startService creates the service, registers its binder for bindService and attaches a
 * JobDialogState. That state's listener replaces queue with each broadcast's JSON and collects
 * every progress value. await and awaitEmptyQueue poll while idling the main looper, since the
 * broadcasts are delivered there.
 */
package org.openintents.executor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.ArchiveTaskBase;
import unnamed.CompressTask;
import unnamed.CopyTask;
import unnamed.DeleteTask;
import unnamed.ExtractTask;
import unnamed.BroadcastStateEvent;
import unnamed.JobController;
import unnamed.JobDialogState;
import unnamed.JobEventListener;
import unnamed.JobProgressEvent;
import unnamed.JobQueue;
import unnamed.JobQueueCodec;
import unnamed.JobResetEvent;
import unnamed.JobState;
import unnamed.MoveTask;

/** Jobs sent through JobController to a running ExecutionService, as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Progress values from all jobs in arrival order; the move test requires each to lie within
     * 0..100.
     */
    private final List<Integer> progress = new ArrayList<>();
    private ServiceController<ExecutionService> service;
    private JobController controller;
    /**
     * The last queue decoded from a broadcast; null until the first one arrives, and set back to
     * null in the restart test so an old queue cannot satisfy await.
     */
    private JobQueue queue;
    private File dir;

    @Before
    public void setUp() {
        dir = new File(app.getCacheDir(), "run");
        dir.mkdirs();
        startService();
    }

    @After
    public void tearDown() {
        controller.unbind(app);
        service.destroy();
    }

    private void startService() {
        service = Robolectric.buildService(ExecutionService.class).create();
        // Registers the created service's binder for bindService, so controller.bind connects to
        // this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ExecutionService.class), service.get().onBind(new Intent()));
        JobDialogState state = new JobDialogState(new JobEventListener() {
            @Override
            public void onBroadcastState(BroadcastStateEvent event) {
                try {
                    queue = JobQueueCodec.fromJson(event.json);
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onJobReset(JobResetEvent event) {
            }

            @Override
            public void onJobProgress(JobProgressEvent event) {
                progress.add(event.progress);
            }
        });
        state.attached = true;
        controller = new JobController(state);
        controller.bind(app);
    }

    private ArchiveTaskBase await(int id, JobState status) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the looper each round so pending
        // broadcasts update queue before the job is looked up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ArchiveTaskBase job = queue == null ? null : queue.findJob(id);
            if (job != null && job.status == status) {
                return job;
            }
            Thread.sleep(10);
        }
        // The message includes the last queue as JSON to show which state the job was actually in.
        fail("job " + id + " not " + status + ": " + (queue == null ? null : JobQueueCodec.toJson(queue)));
        return null;
    }

    private void awaitEmptyQueue() throws InterruptedException {
        // Checks for a null queue first, so the loop keeps waiting until a broadcast has arrived.
        for (int i = 0; i < 1000 && (queue == null || !queue.jobs.isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(queue.jobs.isEmpty());
    }

    private File file(String path, String text) throws IOException {
        File f = new File(dir, path);
        // Creates missing parent folders so nested paths such as "src/sub/b.txt" can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.asCharSink(f, StandardCharsets.UTF_8).write(text);
        return f;
    }

    private static String read(File f) throws IOException {
        return Files.asCharSource(f, StandardCharsets.UTF_8).read();
    }

    @Test
    public void copyCompletesAndCopiesFolderTree() throws Exception {
        file("src/a.txt", "alpha");
        file("src/sub/b.txt", "beta");
        CopyTask job = new CopyTask();
        job.id = 11;
        job.files.add(new File(dir, "src").getPath());
        job.destination = new File(dir, "dst").getPath();
        // Created before submit; the copied folder lands inside it as "dst/src".
        new File(job.destination).mkdirs();
        controller.submit(job, app);

        await(11, JobState.COMPLETE);
        assertEquals("alpha", read(new File(dir, "dst/src/a.txt")));
        assertEquals("beta", read(new File(dir, "dst/src/sub/b.txt")));
        // The source must still exist, since a copy leaves it in place.
        assertTrue(new File(dir, "src/sub/b.txt").exists());
    }

    @Test
    public void moveCopiesWhenRenameFailsAndKeepsProgressWithin100() throws Exception {
        file("src/d/a.txt", "alpha");
        file("src/d/b.txt", "beta");
        // An existing non-empty folder of the same name makes the rename fail: copy, then delete.
        file("dst/d/old.txt", "old");
        MoveTask job = new MoveTask();
        job.id = 12;
        job.files.add(new File(dir, "src/d").getPath());
        job.target = new File(dir, "dst").getPath();
        controller.submit(job, app);

        await(12, JobState.COMPLETE);
        assertEquals("alpha", read(new File(dir, "dst/d/a.txt")));
        assertEquals("beta", read(new File(dir, "dst/d/b.txt")));
        // After the copy fallback the source folder must be gone, as for a rename.
        assertFalse(new File(dir, "src/d").exists());
        assertFalse(progress.isEmpty());
        // Every reported value is checked, including those from the copy and delete phases.
        for (int p : progress) {
            assertTrue("progress " + progress, p >= 0 && p <= 100);
        }
    }

    @Test
    public void deleteRemovesFolderTreeThenDiscardEmptiesQueue() throws Exception {
        File a = file("gone/a.txt", "alpha");
        file("gone/sub/b.txt", "beta");
        DeleteTask job = new DeleteTask();
        job.id = 13;
        job.files.add(a.getParent());
        controller.submit(job, app);

        await(13, JobState.COMPLETE);
        assertFalse(new File(dir, "gone").exists());
        // Discarding a completed job removes it from the queue, which awaitEmptyQueue then waits
        // for.
        controller.discard(13);
        awaitEmptyQueue();
    }

    @Test
    public void cancelStopsRunningCopyAndRemovesPartFile() throws Exception {
        File big = new File(dir, "big.bin");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        // 300L << 20 bytes is 300 MiB, large enough that the copy is still RUNNING when discard
        // arrives.
        raf.setLength(300L << 20);
        raf.close();
        File dst = new File(dir, "out");
        dst.mkdirs();
        CopyTask job = new CopyTask();
        job.id = 14;
        job.files.add(big.getPath());
        job.destination = dst.getPath();
        controller.submit(job, app);

        await(14, JobState.RUNNING);
        controller.discard(14);
        awaitEmptyQueue();
        // Waits up to about a second more, because the partial file may still exist when the queue
        // update arrives.
        for (int i = 0; i < 100 && dst.list().length > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, dst.list().length);
    }

    @Test
    public void lockedExtractSurvivesRestartAndGoesOnWithPassword() throws Exception {
        file("pack/a.txt", "alpha");
        File archive = new File(dir, "x.b1");
        CompressTask pack = new CompressTask();
        pack.id = 15;
        pack.format = "B1";
        pack.level = Long.MAX_VALUE;
        pack.archivePath = archive.getPath();
        pack.files.add(new File(dir, "pack").getPath());
        // setJobMessage stores "pa55" under id 15 before the job is submitted, and usePassword
        // makes the compress job use a password.
        controller.setJobMessage(15, "pa55");
        pack.usePassword = true;
        controller.submit(pack, app);
        await(15, JobState.COMPLETE);
        controller.discard(15);
        awaitEmptyQueue();

        ExtractTask extract = new ExtractTask();
        extract.id = 16;
        extract.archivePath = archive.getPath();
        extract.destination = new File(dir, "unpacked").getPath();
        controller.submit(extract, app);
        // A first lock with no password tried yet has canRetry false, so createMessage asks for
        // the password instead of reporting a wrong one.
        assertFalse(await(16, JobState.LOCKED).canRetry);

        // Destroys the service and builds a new one, so job 16 must come back LOCKED with its
        // destination from the new instance.
        controller.unbind(app);
        service.destroy();
        queue = null;
        startService();
        assertEquals(new File(dir, "unpacked").getPath(),
                ((ExtractTask) await(16, JobState.LOCKED)).destination);

        // Answering the lock lets the same extract job continue to COMPLETE.
        controller.submitPassword(16, "pa55");
        await(16, JobState.COMPLETE);
        assertEquals("alpha", read(new File(dir, "unpacked/pack/a.txt")));
        // Job 15 was discarded before the restart and must not reappear afterwards.
        assertNull(queue.findJob(15));
    }
}
