/*
 * Keeps the pending request and the job made for it for each job id, and asks the platform to run
 * that id at once. schedule stores the request before handing the id to JobScheduler, or below API
 * 21 to an alarm. The platform's entry point then reads the request back by id and builds the job
 * through the registered creators. It removes the request when done. The maps are concurrent
 * because those entry points run on other threads.
 */
package com.lanmelix.com.evernote.android.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lanmelix.com.evernote.android.job.v14.PlatformAlarmService;
import com.lanmelix.com.evernote.android.job.v21.PlatformJobService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the scheduled requests and the jobs that run for them, and hands the requests to the platform's
 * {@link JobScheduler}, or below API 21 to an alarm.
 */
public final class JobManager {
    private static JobManager instance;

    private final Context context;
    private final List<JobCreator> creators = new CopyOnWriteArrayList<>();
    private final Map<Integer, JobRequest> requests = new ConcurrentHashMap<>();
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();

    private JobManager(Context context) {
        this.context = context;
    }

    public static synchronized JobManager create(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity or service
            // alive.
            instance = new JobManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the manager made by {@link #create(Context)}, or null before it
     */
    public static synchronized JobManager instance() {
        return instance;
    }

    public void addJobCreator(JobCreator creator) {
        creators.add(creator);
    }

    public void schedule(JobRequest request) {
        // The request is stored before the platform is told, so an entry point that fires at once
        // finds it; a second request with the same id replaces the first.
        requests.put(request.getJobId(), request);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PlatformAlarmService.scheduleAlarm(context, request.getJobId());
            return;
        }
        JobInfo info = new JobInfo.Builder(request.getJobId(), new ComponentName(context, PlatformJobService.class))
                .setOverrideDeadline(0)
                .build();
        getJobScheduler().schedule(info);
    }

    /**
     * @return the job that runs or ran for the id, or null
     */
    public Job getJob(int jobId) {
        return jobs.get(jobId);
    }

    JobScheduler getJobScheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    JobRequest getRequest(int jobId) {
        return requests.get(jobId);
    }

    void removeRequest(int jobId) {
        requests.remove(jobId);
    }

    Job createJob(int jobId, String tag) {
        // Creators are asked in the order they were added. The first non-null job wins and is kept
        // under the id, replacing any earlier job kept for it.
        for (JobCreator creator : creators) {
            Job job = creator.create(tag);
            if (job != null) {
                jobs.put(jobId, job);
                return job;
            }
        }
        return null;
    }
}
