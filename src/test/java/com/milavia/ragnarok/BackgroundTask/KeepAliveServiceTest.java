package com.milavia.ragnarok.BackgroundTask;

import static com.milavia.ragnarok.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.milavia.ragnarok.Host;
import com.milavia.ragnarok.LoopbackServer;
import com.milavia.ragnarok.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private LoopbackServer server; // answers the update check of the first tick

    @Before public void setUp() throws IOException {
        server = new LoopbackServer();
    }

    @After public void tearDown() {
        server.close();
        Host.reset();
    }

    private static int wifiLocks() {
        return shadowOf(app().getSystemService(WifiManager.class)).getActiveLockCount();
    }

    @Test public void inTheBackgroundHoldsLocksRemindsAndPingsThePageUntilDestroyed() {
        ServiceController<KeepAliveService> keepAlive = Host.background();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(9001, shadowOf(keepAlive.get()).getLastForegroundNotificationId());
        assertTrue(KeepAliveService.isRunning);
        assertTrue(wakeLock.isHeld());
        assertEquals(1, wifiLocks());

        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.notifications().getNotification(9002));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(MainActivity.sWebView.get()).getLastEvaluatedJavascript()
                .contains("window.__RO_sendPing()"));

        keepAlive.destroy();
        assertFalse(KeepAliveService.isRunning);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocks());
        assertNull(Host.notifications().getNotification(9002));
    }

    @Test public void aRunningDownloadTakesTheReminderTickAndTaskRemovalReleasesEverything() {
        DownloadProgress.active = true;
        ServiceController<KeepAliveService> keepAlive = Host.background();
        assertNull(Host.notifications().getNotification(DownloadNotification.NOTIF_ID));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.notifications().getNotification(9002));

        keepAlive.get().onTaskRemoved(null);
        assertFalse(KeepAliveService.isRunning);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, wifiLocks());
        assertTrue(shadowOf(keepAlive.get()).isStoppedBySelf());
        assertTrue(shadowOf(keepAlive.get()).isForegroundStopped());
    }
}
