/*
 * A queued unit of work. execute produces the result, and onFinished or onError receive the
 * outcome. The runner records progress through setTaskStatus, which stamps wall-clock start and
 * end times. Status and times are volatile, so other threads can read them while the worker runs.
 * The token lets a group of tasks be stopped together.
 */
package com.lanmelix.core.async;

import com.lanmelix.core.util.IContext;
import com.lanmelix.core.util.Status;

/**
 * A unit of work run by an {@link AsyncTaskQueue} on its worker thread.
 *
 * @param <R> the type of the task's result
 */
public abstract class Task<R> {
    private final int token;
    private volatile Status taskStatus = Status.Initialize;
    private volatile long startTime;
    private volatile long endTime;
    private IContext context;

    /**
     * @param token the token that groups tasks, see {@link AsyncTaskQueue#stopTasks(int)}
     */
    protected Task(int token) {
        this.token = token;
    }

    /**
     * Runs on the worker thread.
     *
     * @return the result handed to {@link #onFinished(Object)}
     */
    public abstract R execute() throws Exception;

    public abstract void onFinished(R result);

    public abstract void onError(Throwable error);

    public int getToken() {
        return token;
    }

    public Status getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Status status) {
        // Running stamps the start time, and either finished status stamps the end time; other
        // statuses leave both alone. End minus start gives the run time in milliseconds, so a
        // start of 1000 and an end of 1250 give 250.
        if (status == Status.Running) {
            startTime = System.currentTimeMillis();
        } else if (status == Status.FinishedSuccessfully || status == Status.FinishedWithError) {
            endTime = System.currentTimeMillis();
        }
        taskStatus = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    protected IContext getContext() {
        return context;
    }

    public void setContext(IContext context) {
        this.context = context;
    }
}
