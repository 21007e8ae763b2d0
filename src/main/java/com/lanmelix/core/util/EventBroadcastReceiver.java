/*
 * Keeps weakly held callbacks grouped by event type and caller key, and routes each received
 * broadcast to the subclass's dispatchEvent. By default the broadcast is queued to a background
 * HandlerThread that the constructor starts; setReturnCallbackOnDefaultThread(true) makes it run
 * on the receiving thread instead. Subclasses decide which types are supported and call
 * notifyCallbacks to deliver an intent to the live callbacks of one type. registerCallback and
 * unregisterCallback only act on types that isTypeSupported accepts.
 */
package com.lanmelix.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EventBroadcastReceiver extends BroadcastReceiver {
    private static char[] encodedChars = new char[289];
    private static long decodeKey = -8063662631994999927L;
    /**
     * The outer map is keyed by event type and the inner map by the caller's key. Values are weak
     * references, so registering does not keep a callback alive, and a cleared reference stays in
     * the map until it is unregistered.
     */
    private Map<GenericEventType, Map<String, WeakReference<ICallback<Intent>>>> callbacksByType = new ConcurrentHashMap<>();
    private Intent currentIntent;
    /**
     * Volatile because it is written on the handler thread in onLooperPrepared and read by
     * onReceive on another thread. It is null until the looper is ready.
     */
    private volatile Handler workerHandler;
    private HandlerThread handlerThread;
    private boolean returnOnDefaultThread = false;

    static {
        new Logger();
    }

    public EventBroadcastReceiver() {
        Handler.Callback messageCallback = new Handler.Callback() {
            public final boolean handleMessage(Message message) {
                // A message without a ReceivedEvent returns false. The same happens when
                // dispatchEvent throws, after the exception is reported. Returning false lets the
                // Handler's own handleMessage run, which does nothing for a plain Handler.
                if (message.obj != null) {
                    try {
                        ReceivedEvent receivedEvent = (ReceivedEvent) message.obj;
                        dispatchEvent(receivedEvent.context, receivedEvent.intent);
                        return true;
                    } catch (Throwable ex) {
                        CaughtExceptionManager.handleException(ex);
                    }
                }
                return false;
            }
        };
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();
        // The thread name is a decoded prefix followed by the random int modulo 100. For example,
        // nextInt returning 1234 gives the suffix 34.
        String threadName = sb.append(decodeString(0, 3, '\000').intern()).append(Math.abs(rand.nextInt()) % 100).toString();
        this.handlerThread = new HandlerThread(threadName) {
            protected final void onLooperPrepared() {
                super.onLooperPrepared();
                // The handler is bound to the new thread's looper, so queued broadcasts are
                // dispatched on that thread.
                workerHandler = new Handler(handlerThread.getLooper(), messageCallback);
            }
        };
        this.handlerThread.start();
    }

    /**
     * Decodes {@code length} characters of the encoded table, starting at {@code offset}.
     */
    private static String decodeString(int offset, int length, char key) {
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is the table entry XOR index times decodeKey XOR the per-call key,
            // cut to 16 bits. offset plus length must stay within the 289-entry table.
            decoded[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(decoded);
    }

    abstract void dispatchEvent(Context context, Intent intent);

    public boolean hasCallbacks(GenericEventType type) {
        decodeString(3, 14, '\000').intern();
        boolean result;
        // A null type means any type: the loop returns true at the first non-empty inner map.
        // Entries whose callback has been collected still count.
        if (type != null) {
            Map callbackMap = this.callbacksByType.get(type);
            if (callbackMap == null) {
                return false;
            }
            return !callbackMap.isEmpty();
        } else {
            result = false;
            Iterator iterator = callbacksByType.values().iterator();
            while (iterator.hasNext()) {
                Map map = (Map) iterator.next();
                if (!map.isEmpty()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    abstract boolean isTypeSupported(GenericEventType eventType);

    public boolean isRegistered(GenericEventType type, String key) {
        decodeString(17, 14, '\000').intern();
        Map<String, WeakReference<ICallback<Intent>>> callbackMap = callbacksByType.get(type);
        boolean result;
        if (callbackMap == null || !callbackMap.containsKey(key)) {
            result = false;
        } else {
            WeakReference callbackRef = callbackMap.get(key);
            // A key whose callback has been garbage-collected reports false even though its entry
            // remains.
            result = callbackRef.get() != null;
        }
        return result;
    }

    final void notifyCallbacks(GenericEventType type, Intent intent) {
        // A null intent is ignored with no callback invoked.
        if (intent != null) {
            decodeString(47, 35, '\000').intern();
            try {
                Map map = callbacksByType.get(type);
                if (map != null) {
                    Iterator iterator = map.values().iterator();
                    while (iterator.hasNext()) {
                        WeakReference callbackRef = (WeakReference) iterator.next();
                        decodeString(135, 43, '\000').intern();
                        // Cleared references are skipped but not removed from the map.
                        if (callbackRef.get() != null) {
                            decodeString(178, 38, '\000').intern();
                            ICallback<Intent> callback = (ICallback) callbackRef.get();
                            callback.onFinished(intent);
                        }
                    }
                } else {
                    decodeString(82, 53, '\ua11f').intern();
                }
            } catch (Exception e) {
                decodeString(216, 35, '쎒').intern();
                CaughtExceptionManager.handleException(e);
            }
        }
    }

    final Intent getCurrentIntent() {
        return currentIntent;
    }

    public final void onReceive(Context context, Intent intent) {
        if (intent != null && context != null) {
            decodeString(31, 16, '㏖').intern();
            // Set before dispatching, so getCurrentIntent returns the newest broadcast even while
            // an earlier one still waits on the worker thread.
            this.currentIntent = intent;
            if (this.returnOnDefaultThread) {
                dispatchEvent(context, intent);
            } else if (this.workerHandler != null) {
                Message message = Message.obtain();
                message.obj = new ReceivedEvent(context, intent);
                this.workerHandler.sendMessage(message);
            }
        }
    }

    public final boolean registerCallback(GenericEventType type, String key, ICallback<Intent> callback) {
        boolean result = false;
        decodeString(251, 18, '\000').intern();
        if (isTypeSupported(type)) {
            Map callbackMap;
            // Synchronized so that two first registrations for the same type share one inner map
            // instead of one overwriting the other.
            synchronized (callbacksByType) {
                callbackMap = this.callbacksByType.get(type);
                if (callbackMap == null) {
                    callbackMap = new ConcurrentHashMap<>();
                    callbacksByType.put(type, callbackMap);
                }
            }
            // The subclass hook runs before the callback is stored, so it cannot yet see the
            // callback through isRegistered.
            onCallbackRegistered(type, callback);
            WeakReference weakRef = new WeakReference(callback);
            // Registering the same key again replaces the earlier callback for that type.
            callbackMap.put(key, weakRef);
            result = true;
        }
        return result;
    }

    public abstract void registerReceiver(Context context);

    public void setReturnCallbackOnDefaultThread(boolean returnOnDefaultThread) {
        this.returnOnDefaultThread = returnOnDefaultThread;
    }

    public final boolean unregisterCallback(GenericEventType type, String key) {
        decodeString(269, 20, '浤').intern();
        boolean result;
        // An unsupported type returns false without touching the map. The result is true only when
        // the key was present and removed.
        if (isTypeSupported(type)) {
            Map callbackMap = this.callbacksByType.get(type);
            if (callbackMap == null) {
                result = false;
            } else {
                if (callbackMap.containsKey(key)) {
                    result = true;
                    callbackMap.remove(key);
                } else {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public abstract void unregisterReceiver(Context context);

    abstract void onCallbackRegistered(GenericEventType type, ICallback<Intent> callback);

    /**
     * Context and intent of a received broadcast, handed to the worker thread.
     */
    final class ReceivedEvent {
        private Context context;
        private Intent intent;

        private ReceivedEvent(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }
}
