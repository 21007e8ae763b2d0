/*
 * Robolectric tests for CaughtExceptionManager and SelectiveExceptionHandler. The manager must
 * deliver an exception reported from another thread to its handler, on the manager's own handler
 * thread; reportUntilHandled is public so other tests can use it to wait for that thread to be
 * ready. The selective handler sits over a recording default handler, and the tests check which
 * throwables reach its listener (traced) and which are forwarded. Because it installs itself as
 * the JVM default, the original default is saved per instance and restored after each test.
 */
package com.lanmelix.core.Exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExceptionsTest {
    private final Thread.UncaughtExceptionHandler jvmDefault = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> forwarded = new CopyOnWriteArrayList<>();
    private final List<Throwable> traced = new CopyOnWriteArrayList<>();

    @After
    public void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(jvmDefault);
    }

    /** Waits until the manager's thread is ready, then hands it an exception from another thread. */
    public static void reportUntilHandled(Throwable thrown, CountDownLatch handled) throws Exception {
        // Repeats the report each round, up to 500 rounds with a 10 ms wait each, until the latch
        // drops, so the handler may see the same throwable several times.
        for (int i = 0; i < 500 && handled.getCount() > 0; i++) {
            Thread reporter = new Thread(() -> CaughtExceptionManager.handleException(thrown));
            reporter.start();
            reporter.join();
            handled.await(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void handleExceptionReachesTheHandlerOnTheManagersThread() throws Exception {
        Exception thrown = new IllegalStateException("boom");
        AtomicReference<Throwable> received = new AtomicReference<>();
        AtomicReference<Thread> on = new AtomicReference<>();
        CountDownLatch handled = new CountDownLatch(1);
        CaughtExceptionManager.setCaughtExceptionHandler(throwable -> {
            received.set(throwable);
            on.set(Thread.currentThread());
            handled.countDown();
        });

        reportUntilHandled(thrown, handled);

        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertSame(thrown, received.get());
        assertSame(CaughtExceptionManager.getHandlerThread(), on.get());
    }

    private SelectiveExceptionHandler installSelective(SelectiveExceptionHandler.Listener listener, String... filters) {
        // The recording default is installed first, so the new handler finds it as the previous
        // handler to forward to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> forwarded.add(throwable));
        return new SelectiveExceptionHandler(listener, filters.length == 0 ? null : new HashSet<>(Arrays.asList(filters)));
    }

    private static Throwable thrownAt(String className) {
        Throwable throwable = new RuntimeException();
        // A single synthetic frame leaves the throwing class name as the only thing the filters
        // can match.
        throwable.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Run.java", 1)});
        return throwable;
    }

    private static void throwOnThread(Throwable throwable) {
        Thread thread = new Thread(() -> {
            // The uncaught throwable reaches the default handler before the thread terminates, so
            // join returns only after it has been handled.
            throw (RuntimeException) throwable;
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void selectiveHandlerSendsMatchingTracesToTheListenerAndOthersToThePreviousHandler() {
        SelectiveExceptionHandler handler = installSelective((thread, throwable) -> traced.add(throwable), "com.example.sdk");
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        Throwable ours = thrownAt("com.example.sdk.Worker");
        Throwable theirs = thrownAt("org.other.Worker");

        throwOnThread(ours);
        throwOnThread(theirs);

        assertEquals(Collections.singletonList(ours), traced);
        assertEquals(Collections.singletonList(theirs), forwarded);
    }

    @Test
    public void selectiveHandlerWithoutFiltersOrListenerForwardsEverything() {
        Throwable first = thrownAt("com.example.sdk.Worker");
        Throwable second = thrownAt("com.example.sdk.Worker");
        // Each installSelective call reinstalls the recording default, so the second handler
        // forwards straight to it; the first has a listener but no filters, the second has filters
        // but no listener.
        installSelective((thread, throwable) -> traced.add(throwable)).uncaughtException(Thread.currentThread(), first);
        installSelective(null, "com.example.sdk").uncaughtException(Thread.currentThread(), second);

        assertTrue(traced.isEmpty());
        assertEquals(2, forwarded.size());
        assertSame(first, forwarded.get(0));
        assertSame(second, forwarded.get(1));
    }
}
