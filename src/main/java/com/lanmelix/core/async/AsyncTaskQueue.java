package com.lanmelix.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.cipher.block.BlockCipher;
import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.util.IContext;
import com.lanmelix.core.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An Queue manager based on HandlerThread, when you need a worker thread, just push a task into this, and it will
 * execute it in another thread. HandThread is very lightweight and no need to be destroyed, however, it queue is not
 * automatically finished, so you still need explicitly to stop the queue.
 *
 * @param <T> A subclass of {@link Task}
 */
public class AsyncTaskQueue<T extends Task> {

    /**
     * The logger
     */
    final static ILogger logger = new Logger();
    /**
     * Background priority. <strong>Use with THREAD_PRIORITY_ constants</strong>
     * <p/>
     * executing in a far low level than main thread.</strong>
     */
    public static final int PRIORITY_BACKGROUND = Process.THREAD_PRIORITY_BACKGROUND;
    /**
     * Default priority. executing in a intermediate level as same as main thread
     * </strong>
     */
    public static final int PRIORITY_DEFAULT = Process.THREAD_PRIORITY_DEFAULT;
    /**
     * Most important. executing in a high level which is higher than main thread
     * </strong>
     */
    public static final int PRIORITY_FOREGROUND = Process.THREAD_PRIORITY_FOREGROUND;
    private final Object taskLock = new Object();
    private ICallback<Boolean> finishCallback;
    private final HandlerThread workerThread;
    private final List<T> pendingTasks = new ArrayList<T>();
    private final Map<T, Long> pendingTimes = new HashMap<T, Long>();
    private IContext context;
    private volatile QueueState state;
    private Handler handler;

    /**
     * A callback which execute in worker thread.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {


        @Override
        public final boolean handleMessage(final Message msg) {
            boolean result = false;
            if (msg.obj != null) {
                final Task task = (Task) msg.obj;
                try {
                    task.setTaskStatus(Status.Running);

                    final Object taskResult = task.execute();

                    task.setTaskStatus(Status.FinishedSuccessfully);

                    task.onFinished(taskResult);
                    result = true;
                } catch (final Throwable t) {
                    CaughtExceptionManager.handleException(new Exception(String.format(decodeBlocks(new int[16], 30),
                            task.getToken(), task.getStartTime(), task.getEndTime()), t));
                    task.onError(t);
                    task.setTaskStatus(Status.FinishedWithError);
                }
            }
            return result;
        }

    };

    /**
     * Used to initialize the Queue. The Queue is stopped by default.
     *
     * @param name       The name of the Queue
     */
    public AsyncTaskQueue(String name) {
        this(name, null, PRIORITY_DEFAULT);
    }

    /**
     * Used to initialize the Queue with a context. The Queue is stopped by default.
     *
     * @param name The name of the Queue
     */
    public AsyncTaskQueue(String name, IContext context) {
        this(name, context, PRIORITY_DEFAULT);

    }

    /**
     * Used to initialize the Queue with a specified priority. The Queue is stopped by default.
     *
     * @param name     name of the Queue
     * @param priority The priority to run the Queue
     */
    public AsyncTaskQueue(String name, IContext context, int priority) throws NullPointerException {
        if (name == null) {
            throw new NullPointerException(decodeString(0, 51, '\u78a7'));
        }
        this.context = context;
        workerThread = new HandlerThread(name, priority) {

            @Override
            protected final void onLooperPrepared() {
                try {
                    super.onLooperPrepared();
                    onWorkerThreadReady();
                } catch (final Throwable t) {
                    CaughtExceptionManager.handleException(t);
                }
            }
        };
        state = QueueState.Created;
    }

    private static String decodeString(int offset, int length, char key) {
        char[] chars = new char[length];
        int i = 0;
        while (true) {
            switch (i < length ? 96 : 9) {
                case 9:
                    return new String(chars);
                default:
                    chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
                    i++;
            }
        }
    }

    /**
     * Decodes text stored as pairs of ints, each pair holding a block of four chars.
     */
    private static String decodeBlocks(int[] data, int length) {
        char[] block = new char[4];
        char[] chars = new char[data.length << 1];
        int[] key = blockKey.clone();
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            BlockCipher.transform(block, key, false);
            chars[i << 1] = block[0];
            chars[(i << 1) + 1] = block[1];
            chars[(i << 1) + 2] = block[2];
            chars[(i << 1) + 3] = block[3];
        }
        return new String(chars, 0, length);
    }

    private synchronized void onWorkerThreadReady() {
        handler = new Handler(workerThread.getLooper(), messageCallback);

        synchronized (taskLock) {
            for (final T task : pendingTasks) {
                try {
                    final Handler handlerInner = handler;
                    task.setContext(this.context);
                    handlerInner.sendMessageAtTime(Message.obtain(null, task.getToken(), task), pendingTimes.get(task));
                } catch (final Throwable t) {
                    CaughtExceptionManager.handleException(t);
                }
            }
            pendingTasks.clear();
            pendingTimes.clear();

            state = QueueState.Started;
        }

        if (finishCallback != null) {
            finishCallback.onFinished(Boolean.TRUE);
        }
    }

    /**
     * Post a delay task, if the queue is already started, it will be added into the worker immediately.
     * Otherwise, this task would be added into a internal pending task list, and added into the queue
     * when the queue is started
     *
     * @param delayMs The delay time in ms
     */
    public synchronized void postDelayedTask(T task, long delayMs) throws NullPointerException, IllegalStateException {
        if (state == QueueState.Quit) {
            // tasks posted after quit are ignored
            return;
        }
        if (state == QueueState.Created) {
            throw new IllegalStateException(decodeString(247, 54, '\0'));
        }
        if (task == null) {
            throw new NullPointerException(decodeString(456, 18, '\0'));
        }
        final Status status = task.getTaskStatus();
        switch (status) {
            case Initialize:
            case FinishedSuccessfully:
                task.setTaskStatus(Status.Pending);
                synchronized (taskLock) {
                    if (state == QueueState.Started) {
                        final Handler handlerInner = handler;
                        task.setContext(this.context);
                        handlerInner.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delayMs);
                    } else {
                        pendingTasks.add(task);
                        pendingTimes.put(task, SystemClock.uptimeMillis() + delayMs);
                    }
                }
                break;
            default:
                throw new IllegalStateException(decodeString(518, 34, '\u9115') + task.getTaskStatus());
        }
    }

    /**
     * Post a instant task, if the queue is already started, it will be added into the worker immediately.
     * Otherwise, this task would be added into a internal pending task list, and added into the queue
     * when the queue is started
     */
    public synchronized void postTask(T task) throws NullPointerException, IllegalStateException {
        postDelayedTask(task, 0);
    }

    /**
     * Quit all tasks in queue
     */
    public void quit() throws IllegalStateException {
        if (state == QueueState.Quit) {
            return;
        }
        if (handler == null) {
            throw new IllegalStateException(decodeString(93, 41, '\0'));
        }
        state = QueueState.Quit;

        final Handler handlerInner = handler;
        handlerInner.removeCallbacksAndMessages(null);
        handlerInner.getLooper().quit();
        handler = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread.quitSafely();
        } else {
            workerThread.quit();
        }
    }

    /**
     * Remove all tasks in queue, including other type tasks
     */
    public void removeAllTasks() {
        synchronized (taskLock) {
            if (state == QueueState.Started) {
                handler.removeCallbacksAndMessages(null);
            } else {
                pendingTasks.clear();
            }
        }
    }

    /**
     * start to execute the tasks
     */
    public synchronized void start(ICallback<Boolean> finishCallback) {
        if (state != QueueState.Created) {
            return;
        }
        this.finishCallback = finishCallback;
        workerThread.start();
        state = QueueState.Starting;
    }

    /**
     * stop task by given task token
     */
    public void stopTasks(int token) {
        if (state != QueueState.Quit) {
            synchronized (taskLock) {
                if (state == QueueState.Started) {
                    handler.removeMessages(token);
                } else {
                    for (Iterator<T> pending = pendingTasks.iterator(); pending.hasNext(); ) {
                        if (pending.next().getToken() == token) {
                            pending.remove();
                        }
                    }
                }
            }
        }
    }


    private static long decodeKey = 5299405519315661135L;

    private static char[] encodedChars = new char[552];

    private static int[] blockKey = {};

}
