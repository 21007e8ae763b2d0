package com.lanmelix.com.evernote.android.job.v14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanmelix.com.evernote.android.job.Job;
import com.lanmelix.com.evernote.android.job.JobManager;
import com.lanmelix.com.evernote.android.job.JobRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlatformAlarmReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void theAlarmStartsTheServiceThatRunsThePendingJob() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        JobManager manager = JobManager.create(context);
        manager.addJobCreator(tag -> "alarm".equals(tag) ? new Job() {
            @Override
            protected void onRunJob() {
                ran.countDown();
            }
        } : null);
        manager.schedule(new JobRequest(31, "alarm"));

        new PlatformAlarmReceiver().onReceive(context, PlatformAlarmReceiver.createIntent(context, 31));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(PlatformAlarmService.class.getName(), started.getComponent().getClassName());

        PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class, started).create().startCommand(0, 1).get();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anIntentWithoutAJobIdStartsNothing() {
        new PlatformAlarmReceiver().onReceive(context, new Intent());
        assertNull(shadowOf(context).getNextStartedService());
    }
}
