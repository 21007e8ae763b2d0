/*
 * Runs a caller-supplied exception handler on a dedicated background thread instead of on the
 * thread that reports the exception. setCaughtExceptionHandler starts a HandlerThread once and
 * records the handler. When that thread's looper is ready, onLooperPrepared builds the Handler.
 * handleException wraps a throwable in a Message and posts it, and messageCallback then calls
 * whatever handler is registered at that moment. setCaughtExceptionHandler must run before
 * handleException, or reported exceptions are dropped.
 */
package com.lanmelix.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class CaughtExceptionManager {
    /**
     * Created by the first setCaughtExceptionHandler call and never replaced afterwards; its
     * looper backs handler.
     */
    private static HandlerThread handlerThread;
    /**
     * Written on the background thread inside onLooperPrepared but read by handleException on
     * other threads, so it is volatile; it stays null until that looper is ready.
     */
    private static volatile Handler handler;
    /**
     * Replaced on every setCaughtExceptionHandler call and read only at dispatch time, so messages
     * already queued go to the handler that is current when they are processed.
     */
    private static ICaughtExceptionHandler exceptionHandler;
    private static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            // Returning false for a message without a throwable lets Handler fall back to its own
            // handleMessage.
            boolean result = false;
            if (message.obj != null) {
                // The cast relies on handleException being the only sender that fills obj.
                Throwable throwable = (Throwable) message.obj;
                getExceptionHandler().handleException(throwable);
                result = true;
            }
            return result;
        }
    };
    // Counters driving the control-flow checks
    private static int cursor = 0;
    private static int cursorNext = 1;

    static {
        int step = cursor + 53;
        cursorNext = step % 128;
        if (step % 2 == 0) {
            ((CaughtExceptionManager) null).superHashCode();
        }
    }

    /**
     * Called from onLooperPrepared on the background thread; returns its argument unchanged.
     */
    static Handler setHandler(Handler newHandler) {
        int step = cursorNext + 79;
        cursor = step % 128;
        handler = newHandler;
        int nextStep = cursorNext + 27;
        cursor = nextStep % 128;
        if (nextStep % 2 != 0) {
            int unused = 18 / 0;
        }
        return newHandler;
    }

    // Decodes a string from keyBytes
    private static String decryptString(int n, byte b, short s, int i, int i2) {
        StringBuilder sb = new StringBuilder();
        int s2 = i2 + keyOffset;
        boolean z;
        if (s2 == -1) {
            cursor = (cursorNext + 53) % 128;
            z = true;
        } else {
            cursorNext = (cursor + 27) % 128;
            z = false;
        }
        if (z) {
            int step = cursor + 123;
            cursorNext = step % 128;
            if (step % 2 == 0) {
                int unused = ((Object[]) null).length;
            }
            if (keyBytes != null) {
                s2 = (byte) (keyBytes[keyBase + n] + keyOffset);
            } else {
                s2 = (short) (((short[]) null)[keyBase + n] + keyOffset);
            }
        }
        // A zero or negative length yields an empty string.
        if (s2 > 0) {
            int i3 = (z ? 1 : 0) + (keyBase + (n + s2 - 2));
            char c = (char) (charBase + i);
            sb.append(c);
            int i4 = 1;
            while (i4 < s2) {
                int i5 = i3 - 1;
                if (keyBytes != null) {
                    c = (char) (((byte) (keyBytes[i3] + s) ^ b) + c);
                } else {
                    c = (char) (((short) (((short[]) null)[i3] + s) ^ b) + c);
                }
                sb.append(c);
                i4++;
                i3 = i5;
            }
        }
        return sb.toString();
    }

    /**
     * 处理异常内容
     *
     * @param throwable UncaughtException信息
     */
    public static synchronized void handleException(Throwable throwable) {
        // If nothing is registered yet, or the background looper has not yet created handler, the
        // throwable is silently dropped. This also happens right after the first
        // setCaughtExceptionHandler call.
        cursorNext = (cursor + 17) % 128;
        if (exceptionHandler != null && handler != null) {
            int step = cursorNext + 37;
            cursor = step % 128;
            try {
                // Posting returns at once, so the reporting thread never waits for the registered
                // handler to finish.
                Message message = Message.obtain();
                message.obj = throwable;
                handler.sendMessage(message);
                if (step % 2 != 0) {
                    ((CaughtExceptionManager) null).superHashCode();
                }
                return;
            } catch (Throwable e) {
                // A failure while posting is swallowed, and the built string is discarded, so
                // handleException still returns normally.
                decryptString(-335719430, (byte) 97, (short) 0, -1552610755, -106).intern();
            }
        }
        cursorNext = (cursor + 79) % 128;
    }

    /**
     * Read by onLooperPrepared to bind the new Handler to this thread's looper.
     */
    static HandlerThread getHandlerThread() {
        int step = cursorNext + 81;
        cursor = step % 128;
        HandlerThread thread = handlerThread;
        if (step % 2 != 0) {
            int unused = 73 / 0;
        }
        cursorNext = (cursor + 71) % 128;
        return thread;
    }

    /**
     * Read by messageCallback on the background thread at the moment each message is handled.
     */
    static ICaughtExceptionHandler getExceptionHandler() {
        int step = cursor + 67;
        cursorNext = step % 128;
        ICaughtExceptionHandler current = exceptionHandler;
        if (step % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
        return current;
    }

    private static byte[] keyBytes = new byte[147];
    private static int keyOffset = 105;
    private static int keyBase = 335719472;
    private static int charBase = 1552610822;

    /**
     * 设置异常处理接口
     *
     * @param handler 异常处理接口
     */
    public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler handler) {
        // Synchronized on the class, so two concurrent first calls cannot each start a thread.
        int step = cursor + 95;
        cursorNext = step % 128;
        if (step % 2 == 0) {
            ((CaughtExceptionManager) null).superHashCode();
        }
        // Only the first call starts the thread; later calls only swap exceptionHandler.
        if (handlerThread == null) {
            String name = decryptString(-335719472, (byte) 22, (short) 0, -1552610755, -106).intern();
            handlerThread = new HandlerThread(name) {
                @Override
                protected final void onLooperPrepared() {
                    super.onLooperPrepared();
                    // Runs on the new thread before its message loop starts, so the Handler is
                    // tied to that looper.
                    setHandler(new Handler(getHandlerThread().getLooper(), getMessageCallback()));
                }
            };
            handlerThread.start();
        }
        exceptionHandler = handler;
        int nextStep = cursor + 31;
        cursorNext = nextStep % 128;
        if (nextStep % 2 == 0) {
            int unused = ((Object[]) null).length;
        }
    }

    /**
     * Supplies the callback that onLooperPrepared passes to the new Handler.
     */
    static Handler.Callback getMessageCallback() {
        int step = cursorNext + 11;
        cursor = step % 128;
        Handler.Callback callback = messageCallback;
        if (step % 2 != 0) {
            int unused = 87 / 0;
        }
        return callback;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
