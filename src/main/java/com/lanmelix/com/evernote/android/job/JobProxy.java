/*
 * Lets a platform entry point turn a job id back into its pending request and run it. The entry
 * point makes a Common for the id, calls getPendingRequest to claim the request, then calls
 * executeJobRequest. That builds the job through JobManager, runs it on the calling thread and
 * drops the request afterwards.
 */
package com.lanmelix.com.evernote.android.job;

import android.content.Context;

import com.lanmelix.core.log.ILogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * What the platform's entry points share to run a scheduled job.
 */
public final class JobProxy {
    private JobProxy() {
    }

    public static final class Common {
        public static final ThreadFactory COMMON_THREAD_FACTORY = Executors.defaultThreadFactory();

        private final JobManager jobManager;
        private final ILogger logger;
        private final int jobId;

        public Common(Context context, ILogger logger, int jobId) {
            // create returns the existing manager when there is one, so this shares the requests
            // that schedule stored.
            this.jobManager = JobManager.create(context);
            this.logger = logger;
            this.jobId = jobId;
        }

        /**
         * @param cleanUpOrphanedJob whether to cancel the platform's job when no request is kept for the id
         * @param markStarting whether to mark the request as started, so that it isn't handed out again
         * @return the request kept for the id, or null when there is none or it has started already
         */
        public JobRequest getPendingRequest(boolean cleanUpOrphanedJob, boolean markStarting) {
            // Locking the manager makes the lookup, the started check and the mark one step, so
            // two entry points firing for one id can't both claim it.
            synchronized (jobManager) {
                JobRequest request = jobManager.getRequest(jobId);
                if (request == null) {
                    if (cleanUpOrphanedJob) {
                        // With no request kept for the id, the platform's job is canceled so that
                        // it doesn't run again for nothing.
                        jobManager.getJobScheduler().cancel(jobId);
                    }
                    return null;
                }
                if (request.isStarted()) {
                    return null;
                }
                if (markStarting) {
                    request.setStarted(true);
                }
                return request;
            }
        }

        /**
         * Runs the job made for the request's tag, then drops the request.
         */
        public void executeJobRequest(JobRequest request) {
            try {
                Job job = jobManager.createJob(request.getJobId(), request.getTag());
                if (job == null) {
                    logger.w("No job created for tag %s", request.getTag());
                } else {
                    job.onRunJob();
                }
            } finally {
                // The request is removed even when the job throws or no creator knows the tag, so
                // a failed run is never handed out again from this map.
                jobManager.removeRequest(request.getJobId());
            }
        }
    }
}
