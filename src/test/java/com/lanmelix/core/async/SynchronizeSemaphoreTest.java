/*
 * Robolectric tests for SynchronizeSemaphore: doWait returns only after another thread calls
 * doNotify, and a timed doWait returns by itself once its timeout passes. An interrupted doWait
 * returns instead of throwing, reports an InterruptedException to CaughtExceptionManager and
 * leaves the interrupt flag set.
 */
package com.lanmelix.core.async;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.Exceptions.ExceptionsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SynchronizeSemaphoreTest {
    private final SynchronizeSemaphore semaphore = new SynchronizeSemaphore();

    @Test
    public void doWaitReturnsAfterAnotherThreadsNotify() throws Exception {
        CountDownLatch returned = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            semaphore.doWait();
            returned.countDown();
        });
        waiter.start();
        // Waits until the waiter is parked, so the notify below can't come before the wait begins.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        assertFalse(returned.await(50, TimeUnit.MILLISECONDS));
        semaphore.doNotify();
        assertTrue(returned.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void doWaitWithTimeoutReturnsWhenNobodyNotifies() {
        long started = System.nanoTime();
        semaphore.doWait(100);
        long waitedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
        // The 90 ms floor allows for timer granularity around the 100 ms wait; the 5000 ms ceiling
        // only rules out a wait far past its timeout.
        assertTrue(waitedMs >= 90 && waitedMs < 5000);
    }

    @Test
    public void anInterruptedWaitReturnsAndReportsTheInterrupt() throws Exception {
        RuntimeException marker = new RuntimeException("ready");
        CountDownLatch ready = new CountDownLatch(1);
        // One report is expected for each interrupted doWait.
        CountDownLatch reported = new CountDownLatch(2);
        CaughtExceptionManager.setCaughtExceptionHandler(throwable -> {
            if (throwable == marker) {
                ready.countDown();
            } else if (throwable instanceof InterruptedException) {
                reported.countDown();
            }
        });
        ExceptionsTest.reportUntilHandled(marker, ready);

        Thread.currentThread().interrupt();
        semaphore.doWait();
        // Thread.interrupted also clears the flag, so the second doWait starts interrupted only
        // because of the next line.
        assertTrue(Thread.interrupted());
        Thread.currentThread().interrupt();
        semaphore.doWait(5000);
        assertTrue(Thread.interrupted());
        assertTrue(reported.await(5, TimeUnit.SECONDS));
    }
}
