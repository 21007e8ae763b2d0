/*
 * Robolectric tests for the alarm path: PlatformAlarmReceiver turns an intent carrying a job id
 * into a started PlatformAlarmService, which runs the matching pending job and then stops itself.
 * jobRuns registers a creator that counts runs for one tag, and receiveAndRunTheService drives the
 * receiver and the service by hand, polling until the service stops itself. The tests cover an
 * intent built with createIntent, an alarm set by scheduling while SDK_INT is faked to 19, and an
 * intent without a job id.
 */
package com.lanmelix.com.evernote.android.job.v14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanmelix.com.evernote.android.job.Job;
import com.lanmelix.com.evernote.android.job.JobManager;
import com.lanmelix.com.evernote.android.job.JobRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlatformAlarmReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private AtomicInteger jobRuns(String jobTag) {
        AtomicInteger runs = new AtomicInteger();
        // The creator builds a new counting job for this tag and returns null for any other tag,
        // so every run lands in the same counter.
        JobManager.create(context).addJobCreator(tag -> jobTag.equals(tag) ? new Job() {
            @Override
            protected void onRunJob() {
                runs.incrementAndGet();
            }
        } : null);
        return runs;
    }

    /** Hands the intent to the receiver and runs the service it starts until it stops itself. */
    private void receiveAndRunTheService(Intent intent) throws InterruptedException {
        new PlatformAlarmReceiver().onReceive(context, intent);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PlatformAlarmService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) hands the captured intent to the service the way the system would on
        // start.
        PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class, started).create().startCommand(0, 1).get();
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theAlarmStartsTheServiceThatRunsThePendingJob() throws Exception {
        AtomicInteger runs = jobRuns("alarm");
        JobManager.instance().schedule(new JobRequest(31, "alarm"));

        receiveAndRunTheService(PlatformAlarmReceiver.createIntent(context, 31));
        assertEquals(1, runs.get());
    }

    @Test
    public void belowApi21ScheduleSetsTheAlarmThatRunsTheJob() throws Exception {
        AtomicInteger runs = jobRuns("old");
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an API 19 device so schedule takes the alarm path; the finally block restores the
        // real value even if schedule throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            JobManager.instance().schedule(new JobRequest(32, "old"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // the manager keeps the first application context it was given
        Context managerContext = ReflectionHelpers.getField(JobManager.instance(), "context");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) managerContext.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so the null that follows shows
        // exactly one alarm was set.
        ShadowPendingIntent operation = shadowOf(alarms.getNextScheduledAlarm().operation);
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(operation.isBroadcastIntent());
        assertEquals(PlatformAlarmReceiver.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        receiveAndRunTheService(operation.getSavedIntent());
        assertEquals(1, runs.get());
        // The one service the receiver started was already taken in receiveAndRunTheService, and
        // nothing else was started.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void anIntentWithoutAJobIdStartsNothing() {
        // An empty intent carries no job id, so the receiver must not start the service.
        new PlatformAlarmReceiver().onReceive(context, new Intent());
        assertNull(shadowOf(context).getNextStartedService());
    }
}
