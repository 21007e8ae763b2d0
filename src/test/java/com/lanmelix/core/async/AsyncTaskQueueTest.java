/*
 * Robolectric tests for AsyncTaskQueue and its Task lifecycle. start takes a callback that is told
 * when the worker is ready; tasks then run on one worker thread, report through onFinished or
 * onError, and move through the Status values. The tests cover results and thread use, failures
 * passed to CaughtExceptionManager, refused posts, delayed tasks cancelled by token or all at
 * once, posts made while the worker is still starting, and posts after quit. Delays are driven by
 * advancing Robolectric's system clock, and quit runs after every test.
 */
package com.lanmelix.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.Exceptions.ExceptionsTest;
import com.lanmelix.core.util.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskQueueTest {
    private final AsyncTaskQueue<TestTask> queue = new AsyncTaskQueue<>("test-queue");

    /**
     * Records its thread and its result or error, and counts down one latch per outcome so a test
     * can wait on either; a non-null failure makes execute throw it.
     */
    static class TestTask extends Task<String> {
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        final RuntimeException failure;
        final AtomicReference<Object> outcome = new AtomicReference<>();
        volatile Thread ranOn;

        TestTask(int token, RuntimeException failure) {
            super(token);
            this.failure = failure;
        }

        @Override
        public String execute() throws Exception {
            ranOn = Thread.currentThread();
            if (failure != null) {
                throw failure;
            }
            // The token from the constructor comes back through getToken, so token 2 yields "done
            // 2".
            return "done " + getToken();
        }

        @Override
        public void onFinished(String result) {
            outcome.set(result);
            finished.countDown();
        }

        @Override
        public void onError(Throwable error) {
            outcome.set(error);
            failed.countDown();
        }
    }

    private static boolean await(CountDownLatch latch) throws InterruptedException {
        return latch.await(5, TimeUnit.SECONDS);
    }

    private void start() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        // Only a true readiness report counts; a false one leaves the latch up and start fails
        // after five seconds.
        queue.start(ready -> {
            if (ready) {
                started.countDown();
            }
        });
        assertTrue(await(started));
    }

    @After
    public void quit() {
        queue.quit();
    }

    @Test
    public void tasksRunOnTheWorkerAndReportTheirResults() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // This task is posted after start but before the ready callback, and must still run.
        queue.start(ready -> started.countDown());
        TestTask postedWhileStarting = new TestTask(1, null);
        queue.postTask(postedWhileStarting);
        assertTrue(await(started));
        TestTask posted = new TestTask(2, null);
        queue.postTask(posted);

        assertTrue(await(postedWhileStarting.finished));
        assertTrue(await(posted.finished));
        assertEquals("done 1", postedWhileStarting.outcome.get());
        assertEquals("done 2", posted.outcome.get());
        assertEquals(Status.FinishedSuccessfully, posted.getTaskStatus());
        assertSame(postedWhileStarting.ranOn, posted.ranOn);
        assertFalse(posted.ranOn == Thread.currentThread());
        assertTrue(posted.getEndTime() >= posted.getStartTime() && posted.getStartTime() > 0);
    }

    @Test
    public void aFailingTaskReachesOnErrorAndTheExceptionManager() throws Exception {
        RuntimeException failure = new RuntimeException("task failed");
        AtomicReference<Throwable> reported = new AtomicReference<>();
        CountDownLatch reportedLatch = new CountDownLatch(1);
        RuntimeException marker = new RuntimeException("ready");
        CountDownLatch ready = new CountDownLatch(1);
        // The handler first sees the marker while readiness is probed, then a throwable whose
        // cause is the task's failure, so the manager receives a wrapper and not the raw
        // exception.
        CaughtExceptionManager.setCaughtExceptionHandler(throwable -> {
            if (throwable == marker) {
                ready.countDown();
            } else if (throwable.getCause() == failure) {
                reported.set(throwable);
                reportedLatch.countDown();
            }
        });
        // Makes sure the manager's handler thread is delivering before the failing task runs.
        ExceptionsTest.reportUntilHandled(marker, ready);
        start();
        TestTask failing = new TestTask(3, failure);
        TestTask next = new TestTask(4, null);
        queue.postTask(failing);
        queue.postTask(next);

        assertTrue(await(failing.failed));
        assertTrue(await(next.finished));
        assertSame(failure, failing.outcome.get());
        assertEquals(Status.FinishedWithError, failing.getTaskStatus());
        assertTrue(await(reportedLatch));
        assertSame(failure, reported.get().getCause());
    }

    @Test
    public void postingIsRefusedBeforeStartForNullAndForTasksNotDone() throws Exception {
        // Before start a post fails with IllegalStateException, whereas after quit it is silently
        // ignored.
        try {
            queue.postTask(new TestTask(5, null));
            fail("posted before start");
        } catch (IllegalStateException expected) {
        }
        start();
        try {
            queue.postTask(null);
            fail("posted null");
        } catch (NullPointerException expected) {
        }
        CountDownLatch hold = new CountDownLatch(1);
        // execute waits on hold for up to five seconds, keeping the task Running long enough to
        // post it again.
        TestTask blocker = new TestTask(7, null) {
            @Override
            public String execute() throws Exception {
                hold.await(5, TimeUnit.SECONDS);
                return super.execute();
            }
        };
        queue.postTask(blocker);
        // Spins until the worker marks the task Running, since the re-post must meet that state.
        while (blocker.getTaskStatus() != Status.Running) {
            Thread.sleep(5);
        }
        try {
            queue.postTask(blocker);
            fail("re-posted a running task");
        } catch (IllegalStateException expected) {
        }
        hold.countDown();
        assertTrue(await(blocker.finished));
        // A finished task may be posted again and is Pending at once, before its delay ends.
        queue.postDelayedTask(blocker, 1000);
        assertEquals(Status.Pending, blocker.getTaskStatus());
    }

    @Test
    public void delayedTasksCanBeStoppedByTokenOrAllRemoved() throws Exception {
        start();
        TestTask stopped = new TestTask(8, null);
        TestTask kept = new TestTask(9, null);
        queue.postDelayedTask(stopped, 1000);
        queue.postDelayedTask(kept, 1000);
        queue.stopTasks(8);
        // One second brings both 1000 ms delays due, yet only kept runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(await(kept.finished));
        assertEquals(1, stopped.finished.getCount());

        TestTask removed = new TestTask(10, null);
        queue.postDelayedTask(removed, 1000);
        queue.removeAllTasks();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A later post still runs, so removeAllTasks clears queued work without stopping the
        // queue.
        TestTask after = new TestTask(11, null);
        queue.postTask(after);
        assertTrue(await(after.finished));
        assertEquals(1, removed.finished.getCount());
    }

    @Test
    public void whileStartingQuitIsRefusedAndPendingTasksKeepTheirDelayOrAreRemoved() throws Exception {
        // Both calls are made before start and must not throw.
        queue.stopTasks(13);
        queue.removeAllTasks();
        CountDownLatch started = new CountDownLatch(1);
        TestTask removed = new TestTask(13, null);
        TestTask stopped = new TestTask(14, null);
        TestTask delayed = new TestTask(15, null);
        synchronized (queue) { // the worker can't become ready while this is held
            queue.start(ready -> started.countDown());
            assertThrows(IllegalStateException.class, queue::quit);
            // Removals and stops made while starting must still apply once the worker is ready:
            // removed and stopped have not run, and delayed keeps its full second.
            queue.postTask(removed);
            queue.removeAllTasks();
            queue.postTask(stopped);
            queue.stopTasks(14);
            queue.postDelayedTask(delayed, 1000);
        }
        assertTrue(await(started));
        TestTask now = new TestTask(16, null);
        queue.postTask(now);
        assertTrue(await(now.finished));
        // delayed has not run even after a later immediate task finished, so its delay was not cut
        // short by the start.
        assertEquals(1, delayed.finished.getCount());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(await(delayed.finished));
        assertEquals(1, removed.finished.getCount());
        assertEquals(1, stopped.finished.getCount());
    }

    @Test
    public void postsAfterQuitAreIgnored() throws Exception {
        start();
        queue.quit();
        TestTask late = new TestTask(12, null);
        queue.postTask(late);
        // After quit the post is dropped without an exception, and the task is still in
        // Initialize.
        assertEquals(Status.Initialize, late.getTaskStatus());
    }
}
