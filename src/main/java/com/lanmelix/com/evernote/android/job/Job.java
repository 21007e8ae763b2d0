/*
 * Holds a job's work and a cancel flag that another thread sets and the running work polls;
 * volatile makes that write visible.
 */
package com.lanmelix.com.evernote.android.job;

/**
 * The work run for a {@link JobRequest}.
 */
public abstract class Job {
    private volatile boolean canceled;

    /**
     * Does the work, on a background thread; long work checks {@link #isCanceled()}.
     */
    protected abstract void onRunJob();

    public final void cancel() {
        canceled = true;
    }

    public final boolean isCanceled() {
        return canceled;
    }
}
