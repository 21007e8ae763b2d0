/*
 * Checks the screen and package broadcast receivers under Robolectric: which actions they
 * register, which typed callbacks each broadcast reaches, and on which thread the callbacks run.
 * Broadcasts are sent through the application context and delivered by idling the main looper.
 * When delivery happens on a worker thread, the broadcast helper then polls the Recorder until the
 * callback count grows. The second test checks only the registration bookkeeping, such as the
 * return values of register and unregister and the hasCallbacks and isRegistered queries, without
 * sending broadcasts.
 */
package com.lanmelix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanmelix.core.async.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventReceiversTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * A null intent is stored as an empty Intent so that every call still adds one entry.
     */
    static class Recorder implements ICallback<Intent> {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        @Override
        public void onFinished(Intent intent) {
            received.add(intent == null ? new Intent() : intent);
            threads.add(Thread.currentThread());
        }
    }

    /**
     * Scans Robolectric's list of registered receivers for this exact instance and returns the
     * filter it registered, or null if it is not registered.
     */
    private IntentFilter filterOf(BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) {
                return wrapper.getIntentFilter();
            }
        }
        return null;
    }

    /** Sends the action and waits until the callback has been called once more. */
    private void broadcast(String action, Recorder recorder) throws InterruptedException {
        int before = recorder.received.size();
        context.sendBroadcast(new Intent(action));
        // Idling the main looper hands the broadcast to the receiver; the loop then waits up to 5
        // seconds (500 × 10 ms) for a callback that may run on another thread.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && recorder.received.size() == before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before + 1, recorder.received.size());
    }

    @Test
    public void screenEventsReachTheCallbacksOfTheirTypeOnTheWorkerThread() throws Exception {
        // Snapshot of the running threads before the receiver is built, so the loop below can tell
        // which HandlerThreads are new.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        ScreenEventsReceiver receiver = new ScreenEventsReceiver();
        // Waits up to 5 seconds for each new HandlerThread to leave NEW and RUNNABLE, that is,
        // until it is parked waiting for messages, before any broadcast is sent.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (int i = 0; i < 500 && thread instanceof HandlerThread && !threadsBefore.contains(thread)
                    && (thread.getState() == Thread.State.NEW || thread.getState() == Thread.State.RUNNABLE); i++) {
                Thread.sleep(10);
            }
        }
        receiver.registerReceiver(context);
        IntentFilter filter = filterOf(receiver);
        // The three actions are taken from the filter by index, so the loop below needs no action
        // names.
        assertEquals(3, filter.countActions());

        Recorder on = new Recorder();
        Recorder off = new Recorder();
        Recorder user = new Recorder();
        Recorder all = new Recorder();
        assertTrue(receiver.registerCallback(GenericEventType.ScreenOn, "on", on));
        assertTrue(receiver.registerCallback(GenericEventType.ScreenOff, "off", off));
        assertTrue(receiver.registerCallback(GenericEventType.ScreenOnUser, "user", user));
        assertTrue(receiver.registerCallback(GenericEventType.AllScreenEvents, "all", all));
        // Registering gives one immediate callback to the ScreenOn and AllScreenEvents callbacks,
        // and none to ScreenOff or ScreenOnUser.
        assertEquals(1, on.received.size());
        assertTrue(off.received.isEmpty());
        assertTrue(user.received.isEmpty());
        assertEquals(1, all.received.size());

        for (int i = 0; i < 3; i++) {
            broadcast(filter.getAction(i), all);
            // Index i + 1 because entry 0 is the immediate callback from registration.
            assertEquals(filter.getAction(i), all.received.get(i + 1).getAction());
            assertNotSame(Thread.currentThread(), all.threads.get(i + 1));
        }
        // Each action reached exactly one typed callback in addition to "all": on went from 1 to
        // 2, while off and user went from 0 to 1.
        assertEquals(2, on.received.size());
        assertEquals(1, off.received.size());
        assertEquals(1, user.received.size());

        // With delivery on the default thread, the callback runs during the looper idle itself, so
        // no polling is needed and it runs on the test thread.
        receiver.setReturnCallbackOnDefaultThread(true);
        context.sendBroadcast(new Intent(filter.getAction(0)));
        shadowOf(Looper.getMainLooper()).idle();
        // 5 = 1 from registration + 3 broadcasts + this one.
        assertEquals(5, all.received.size());
        assertSame(Thread.currentThread(), all.threads.get(4));

        receiver.unregisterReceiver(context);
        context.sendBroadcast(new Intent(filter.getAction(0)));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the receiver is unregistered, the broadcast reaches no callback and the count stays
        // at 5.
        assertEquals(5, all.received.size());
    }

    @Test
    public void callbackBookkeepingFollowsRegistrations() {
        ScreenEventsReceiver screen = new ScreenEventsReceiver();
        PackageEventsReceiver packages = new PackageEventsReceiver();
        packages.registerReceiver(context);
        IntentFilter filter = filterOf(packages);
        assertEquals(3, filter.countActions());
        // The package receiver registers three actions and one data scheme.
        assertEquals(1, filter.countDataSchemes());

        Recorder callback = new Recorder();
        assertFalse(screen.hasCallbacks(null));
        // Each receiver refuses event types of the other receiver's family and returns false.
        assertFalse(screen.registerCallback(GenericEventType.PackageInstalled, "k", callback));
        assertFalse(packages.registerCallback(GenericEventType.ScreenOn, "k", callback));
        assertTrue(screen.registerCallback(GenericEventType.ScreenOnUser, "k", callback));
        assertTrue(packages.registerCallback(GenericEventType.PackageRemoved, "k", callback));
        // Unlike ScreenOn, these two registrations give no immediate callback.
        assertTrue(callback.received.isEmpty());

        assertTrue(screen.isRegistered(GenericEventType.ScreenOnUser, "k"));
        assertFalse(screen.isRegistered(GenericEventType.ScreenOn, "k"));
        assertTrue(screen.hasCallbacks(GenericEventType.ScreenOnUser));
        // A null type asks whether any callback is registered at all.
        assertTrue(packages.hasCallbacks(null));
        assertFalse(packages.hasCallbacks(GenericEventType.PackageInstalled));

        assertTrue(packages.unregisterCallback(GenericEventType.PackageRemoved, "k"));
        // A second unregister with the same key finds nothing and returns false.
        assertFalse(packages.unregisterCallback(GenericEventType.PackageRemoved, "k"));
        assertFalse(packages.isRegistered(GenericEventType.PackageRemoved, "k"));
        assertFalse(packages.hasCallbacks(null));
        assertTrue(screen.unregisterCallback(GenericEventType.ScreenOnUser, "k"));
        assertFalse(screen.hasCallbacks(GenericEventType.ScreenOnUser));
        packages.unregisterReceiver(context);
    }
}
