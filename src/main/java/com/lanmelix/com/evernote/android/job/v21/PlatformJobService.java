/*
 * Runs scheduled platform jobs on Android Lollipop and later. onStartJob hands the work to a
 * shared cached thread pool, which looks up the pending request for the job id through
 * JobProxy.Common, executes it, and then reports the job finished without rescheduling. onStopJob
 * cancels the matching Job if JobManager still holds one. Logger tag and message strings come from
 * decodeString.
 */
package com.lanmelix.com.evernote.android.job.v21;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.cipher.chars.CharCipher;
import com.lanmelix.com.evernote.android.job.Job;
import com.lanmelix.com.evernote.android.job.JobManager;
import com.lanmelix.com.evernote.android.job.JobProxy;
import com.lanmelix.com.evernote.android.job.JobRequest;
import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PlatformJobService extends JobService {

    private static int[] decodeKey = new int[]{};

    private static final ILogger logger = new Logger(decodeString(new int[10], 18).intern());
    /**
     * One pool is shared by every service instance. Its threads come from the common factory and
     * are created on demand.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newCachedThreadPool(JobProxy.Common.COMMON_THREAD_FACTORY);

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The work runs off the main thread. Returning true tells the system the job is still
        // running until jobFinished is called.
        EXECUTOR_SERVICE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int jobId = params.getJobId();
                    JobProxy.Common common = new JobProxy.Common(PlatformJobService.this, logger, jobId);
                    JobRequest request = common.getPendingRequest(true, true);
                    if (request == null) {
                        // This early return still passes through the finally block, so the job is
                        // marked finished.
                        return;
                    }

                    common.executeJobRequest(request);

                } catch (Throwable t) {
                    CaughtExceptionManager.handleException(t);
                } finally {
                    // needsReschedule is false, so neither a failure nor a missing request asks
                    // the system to retry.
                    jobFinished(params, false);
                }
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        JobManager.create(getApplicationContext());
        Job job = JobManager.instance().getJob(params.getJobId());
        if(job != null) {
            job.cancel();
            // the message is decoded but never logged
            decodeString(new int[12], 23).intern();
            // Returning false tells the system not to reschedule the stopped job.
            return false;
        }
        decodeString(new int[18], 34).intern();
        return false;
    }

    /**
     * Decodes ints in pairs, four chars per pair, and keeps the first length chars. encoded needs
     * an even count, and length may be at most twice that count. For example, 10 ints give 20
     * chars, of which 18 are kept for the logger tag.
     */
    private static String decodeString(int[] encoded, int length) {
        char[] block = new char[4];
        char[] chars = new char[encoded.length << 1];
        // The key is cloned, so any change decrypt makes to it stays local to this call.
        int[] key = decodeKey.clone();
        int index = 0;

        while(true) {
            if(index < encoded.length) {
                // each int holds two chars; two ints form one block
                block[0] = (char)(encoded[index] >> 16);
                block[1] = (char)encoded[index];
                block[2] = (char)(encoded[index + 1] >> 16);
                block[3] = (char)encoded[index + 1];
                CharCipher.decrypt(block, key, false);
                chars[index << 1] = block[0];
                chars[(index << 1) + 1] = block[1];
                chars[(index << 1) + 2] = block[2];
                chars[(index << 1) + 3] = block[3];
                index += 2;
                continue;
            }

            return new String(chars, 0, length);
        }
    }
}
