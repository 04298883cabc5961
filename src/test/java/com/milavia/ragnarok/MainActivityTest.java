package com.milavia.ragnarok;

import static com.milavia.ragnarok.Host.app;
import static com.milavia.ragnarok.Host.await;
import static com.milavia.ragnarok.Host.client;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.milavia.ragnarok.BackgroundTask.AssetDownloadService;
import com.milavia.ragnarok.BackgroundTask.GzStore;
import com.milavia.ragnarok.BackgroundTask.KeepAliveService;
import com.milavia.ragnarok.BackgroundTask.UpdateCheckReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private LoopbackServer server;
    private String serverUrl;

    @Before public void setUp() throws IOException {
        server = new LoopbackServer();
        serverUrl = app().getString(R.string.server_url);
    }

    @After public void tearDown() {
        server.close();
        Host.reset();
    }

    private static WebView webView() {
        return MainActivity.sWebView.get();
    }

    private static MainActivity.PageControls controls() {
        return (MainActivity.PageControls) shadowOf(webView()).getJavascriptInterface("AppControls");
    }

    @Test public void launchShowsThePageStartsTheDownloadArmsTheUpdateCheckAndKeepsAliveInTheBackground() {
        ActivityController<MainActivity> activity = Host.launch();

        assertEquals(serverUrl, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(AssetDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(serverUrl, download.getStringExtra(AssetDownloadService.EXTRA_BASE_URL));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(UpdateCheckReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        activity.pause().stop();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        activity.start();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void pausedDownloadStartsNoFileUntilResumedThenCompletes() throws Exception {
        server.put("/data/a.txt", "aaaa");
        server.put("/system/b.txt", "bb");
        server.manifest(new Object[]{"/data/a.txt", 4, 1000}, new Object[]{"/system/b.txt", 2, 1000});
        Host.launch();
        controls().setPaused(true);
        Host.startNext(AssetDownloadService.class);

        Thread.sleep(800);
        assertEquals(1, server.requested("/asset-manifest.json").size());
        assertTrue(server.requested("/data/").isEmpty() && server.requested("/system/").isEmpty());
        assertTrue(AssetDownloadService.isRunning);

        controls().setPaused(false);
        await(() -> !AssetDownloadService.isRunning);
        assertEquals("aaaa", Host.read("/data/a.txt"));
        assertEquals("bb", Host.read("/system/b.txt"));
    }

    @Test public void spaceSaverStoresCompressibleFilesGzippedAndKeepsThemCurrent() throws Exception {
        String text = "line of a script table\n".repeat(40);
        server.put("/data/table.txt", text);
        server.manifest(new Object[]{"/data/table.txt", text.length(), 1000});
        Host.launch();
        controls().setSpaceSaver(true);
        Host.startNext(AssetDownloadService.class);
        await(() -> !AssetDownloadService.isRunning);

        File stored = client("/data/table.txt");
        assertTrue(GzStore.isGzip(stored));
        assertTrue(stored.length() < text.length());
        assertEquals(text.length(), GzStore.logicalSize(stored, text.length()));

        Host.launchAndDownload();
        assertEquals(1, server.requested("/data/").size());
    }

    @Test public void remindersOffCancelsThePostedReminderAndTheNextTickPostsNone() {
        Host.background();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.notifications().getNotification(9002));

        controls().setRemindersEnabled(false);
        assertNull(Host.notifications().getNotification(9002));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(Host.notifications().getNotification(9002));
    }

    @Test public void updateCheckNowNotifiesANewerVersionAndClearRemovesIt() {
        server.put("/update-manifest.json", "{\"version\":\"1.0.1\"}");
        Host.launch();
        controls().checkForUpdate();
        await(() -> Host.notifications().getNotification(9004) != null);

        controls().clearUpdateNotification();
        assertNull(Host.notifications().getNotification(9004));
    }

    @Test public void missingAssetIsFetchedAndIndexedCachedOneIsAnsweredUnzipped() throws Exception {
        server.put("/data/live.txt", "live");
        Host.launch();
        WebView webView = webView();

        assertNull(webView.getWebViewClient().shouldInterceptRequest(webView, serverUrl + "/data/live.txt?v=7"));
        controls().flushPriorityFetch();
        await(() -> client(".download-index").isFile());
        assertEquals("live", Host.read("/data/live.txt"));
        assertEquals("/data/live.txt\n", Host.read(".download-index"));

        byte[] plain = "cached bytes ".repeat(60).getBytes(StandardCharsets.UTF_8);
        File cached = client("/data/cached.txt");
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(plain); }
        assertTrue(GzStore.compressInPlace(cached) > 0);
        WebResourceResponse answer =
                webView.getWebViewClient().shouldInterceptRequest(webView, serverUrl + "/data/cached.txt");
        assertArrayEquals(plain, answer.getData().readAllBytes());
    }
}
