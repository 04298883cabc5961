package com.milavia.ragnarok.BackgroundTask;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.milavia.ragnarok.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadProgressTest {
    private static final long MB = 1024L * 1024L;

    @After public void tearDown() {
        Host.reset();
    }

    @Test public void textCapsTheTotalAtThreeGigabytesAndClampsPendingAboveTheTotal() {
        DownloadProgress.percent = 75;
        DownloadProgress.totalBytes = 4096 * MB;
        DownloadProgress.pendingBytes = 1024 * MB;
        assertEquals("3072.0 MB / 3.00 GB · 75%", DownloadProgress.text());

        DownloadProgress.totalBytes = 10 * MB;
        DownloadProgress.pendingBytes = 20 * MB;
        assertEquals("0.0 MB / 0.01 GB · 75%", DownloadProgress.text());
    }

    @Test public void comingBackToTheAppShowsARunningDownloadsProgress() {
        DownloadProgress.active = true;
        DownloadProgress.percent = 40;
        DownloadProgress.totalBytes = 100 * MB;
        DownloadProgress.pendingBytes = 60 * MB;
        Host.launch();

        Notification n = Host.notifications().getNotification(DownloadNotification.NOTIF_ID);
        assertEquals("40.0 MB / 0.10 GB · 40%", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
    }
}
