/*
 * Runs pending jobs through an alarm instead of JobScheduler. scheduleAlarm sets a wakeup alarm
 * for now whose broadcast goes to PlatformAlarmReceiver. createIntent builds an intent for this
 * service that carries the id under the receiver's extra key. onHandleIntent reads that extra,
 * claims the request and runs it on the IntentService worker thread.
 */
package com.lanmelix.com.evernote.android.job.v14;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanmelix.com.evernote.android.job.JobProxy;
import com.lanmelix.com.evernote.android.job.JobRequest;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;

/**
 * Runs the pending job of the id it is started for, off the main thread, then stops itself.
 */
public final class PlatformAlarmService extends IntentService {
    private static final ILogger logger = new Logger();

    public PlatformAlarmService() {
        super(PlatformAlarmService.class.getSimpleName());
    }

    public static Intent createIntent(Context context, int jobId) {
        return new Intent(context, PlatformAlarmService.class).putExtra(PlatformAlarmReceiver.EXTRA_JOB_ID, jobId);
    }

    /**
     * Sets an alarm for now that broadcasts the id to {@link PlatformAlarmReceiver}.
     */
    public static void scheduleAlarm(Context context, int jobId) {
        // The job id is the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of one already made for that id.
        PendingIntent operation = PendingIntent.getBroadcast(context, jobId,
                PlatformAlarmReceiver.createIntent(context, jobId), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP with the current elapsed time fires as soon as possible and
        // wakes the device if it is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), operation);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        JobProxy.Common common = new JobProxy.Common(this, logger, intent.getIntExtra(PlatformAlarmReceiver.EXTRA_JOB_ID, -1));
        // Passing true twice claims the request, so it runs only once even if the alarm is
        // delivered twice.
        JobRequest request = common.getPendingRequest(true, true);
        if (request != null) {
            common.executeJobRequest(request);
        }
    }
}
