/*
 * Robolectric tests for PlatformJobService: each test registers a job creator for one tag,
 * schedules a JobRequest, then calls onStartJob with hand-built parameters and polls the service
 * shadow until the job is reported finished. They check that a job runs once, off the test thread,
 * and is not rerun for its own or an unknown id, and that onStopJob cancels a job that is still
 * running.
 */
package com.lanmelix.com.evernote.android.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Context;
import android.os.PersistableBundle;

import com.lanmelix.com.evernote.android.job.v21.PlatformJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlatformJobServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts runs and records its thread, signals running on entry, then blocks on release for up
     * to five seconds: a zero latch returns at once, while a latch of one holds it mid-run.
     */
    static class CountingJob extends Job {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release;
        volatile Thread ranOn;

        CountingJob(CountDownLatch release) {
            this.release = release;
        }

        @Override
        protected void onRunJob() {
            ranOn = Thread.currentThread();
            runs.incrementAndGet();
            running.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static JobParameters params(int jobId) {
        // Only the job id is meaningful; the other constructor arguments are null, empty or false.
        return new JobParameters(null, null, jobId, new PersistableBundle(), null, null, 0, false, false, false, null, null, null);
    }

    private CountingJob schedule(int jobId, String tag, CountDownLatch release) {
        CountingJob job = new CountingJob(release);
        JobManager manager = JobManager.create(context);
        manager.addJobCreator(requested -> tag.equals(requested) ? job : null);
        manager.schedule(new JobRequest(jobId, tag));
        assertNotNull(manager.getJobScheduler().getPendingJob(jobId));
        return job;
    }

    private static void startAndAwaitFinish(int jobId) throws InterruptedException {
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        assertTrue(service.onStartJob(params(jobId)));
        // Polls every 10 ms for at most 500 rounds, about five seconds, because the job runs on
        // another thread.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void aScheduledJobRunsOnceOffTheMainThread() throws Exception {
        CountingJob job = schedule(21, "once", new CountDownLatch(0));

        startAndAwaitFinish(21);
        assertEquals(1, job.runs.get());
        assertFalse(job.ranOn == Thread.currentThread());
        assertSame(job, JobManager.instance().getJob(21));

        // A second start of the same id, and a start of an id never scheduled, must both leave the
        // run count at one.
        startAndAwaitFinish(21);
        startAndAwaitFinish(22);
        assertEquals(1, job.runs.get());
    }

    @Test
    public void stoppingARunningJobCancelsIt() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountingJob job = schedule(23, "long", release);
        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        service.onStartJob(params(23));
        assertTrue(job.running.await(5, TimeUnit.SECONDS));

        // false tells the platform not to reschedule, yet the job itself must still be marked
        // canceled.
        assertFalse(service.onStopJob(params(23)));
        assertTrue(job.isCanceled());
        // Frees the blocked onRunJob so its thread ends now instead of at its timeout.
        release.countDown();
    }
}
