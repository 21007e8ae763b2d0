/*
 * Pairs a job id with the tag the creators look up. It also holds a started flag, set under the
 * manager's lock, so each request is claimed once.
 */
package com.lanmelix.com.evernote.android.job;

/**
 * A request to run the job that the {@link JobCreator}s make for its tag, under a job id.
 */
public final class JobRequest {
    private final int jobId;
    private final String tag;
    private volatile boolean started;

    public JobRequest(int jobId, String tag) {
        this.jobId = jobId;
        this.tag = tag;
    }

    public int getJobId() {
        return jobId;
    }

    public String getTag() {
        return tag;
    }

    boolean isStarted() {
        return started;
    }

    void setStarted(boolean started) {
        this.started = started;
    }
}
