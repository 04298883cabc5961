package com.milavia.ragnarok.BackgroundTask;

import static com.milavia.ragnarok.Host.app;
import static com.milavia.ragnarok.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.milavia.ragnarok.Host;
import com.milavia.ragnarok.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private LoopbackServer server;
    private ShadowAlarmManager alarms;

    @Before public void setUp() throws IOException {
        server = new LoopbackServer();
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
    }

    @After public void tearDown() {
        server.close();
    }

    /** Fires the armed alarm as Android would and waits for the receiver to arm the next one. */
    private void fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> alarms.peekNextScheduledAlarm() != null);
    }

    private static String updateText() {
        Notification n = Host.notifications().getNotification(9004);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void theAlarmChecksAndNotifiesOncePerNewerVersion() {
        server.put("/update-manifest.json", "{\"version\":\"1.0.1\"}");
        Host.launch(); // schedules the check for version 1.0.0

        fireAlarm();
        assertEquals("Version 1.0.1 is ready. Tap to install.", updateText());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + HOUR);

        UpdateChecker.clearNotification(app());
        fireAlarm();
        assertEquals(2, server.requested("/update-manifest.json").size());
        assertNull(updateText());

        server.put("/update-manifest.json", "{\"version\":\"1.0.2\"}");
        fireAlarm();
        assertEquals("Version 1.0.2 is ready. Tap to install.", updateText());
    }

    @Test public void bootCompletedOnlyRearmsTheCheck() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + HOUR);
        assertTrue(server.requests.isEmpty());
    }

    @Test public void isNewerComparesSegmentsNumericallyAndBuildStampsAsOlder() {
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertFalse(UpdateChecker.isNewer("1.9", "1.10"));
        assertFalse(UpdateChecker.isNewer("1.2", "1.2.0"));
        assertTrue(UpdateChecker.isNewer("1.2.1", "1.2"));
        assertTrue(UpdateChecker.isNewer("1.4.0", "123456"));
        assertFalse(UpdateChecker.isNewer("123456", "1.4.0"));
        assertTrue(UpdateChecker.isNewer("1.0.0", null));
        assertFalse(UpdateChecker.isNewer(null, "1.0.0"));
    }
}
