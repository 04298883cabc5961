package com.milavia.ragnarok.BackgroundTask;

import static com.milavia.ragnarok.Host.app;
import static com.milavia.ragnarok.Host.await;
import static com.milavia.ragnarok.Host.client;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.milavia.ragnarok.Host;
import com.milavia.ragnarok.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloadServiceTest {
    private LoopbackServer server;

    @Before public void setUp() throws IOException {
        server = new LoopbackServer();
        server.put("/misc/c.txt", "ccc");
        server.put("/system/b.txt", "bb");
        server.put("/data/a.txt", "a");
        server.put("/bgm/x.mp3", "xx");
    }

    @After public void tearDown() {
        server.close();
        Host.reset();
    }

    private static Object[] entry(String path, int size, int version) {
        return new Object[]{path, size, version};
    }

    /** The requests for assets, leaving out the asset and update manifests. */
    private List<String> assetRequests() {
        List<String> requests = new ArrayList<>(server.requests);
        requests.removeIf(r -> r.endsWith("manifest.json"));
        return requests;
    }

    private static List<String> index() throws IOException {
        return Files.readAllLines(client(".download-index").toPath());
    }

    private static String progressText() {
        Notification n = Host.notifications().getNotification(AssetDownloadService.NOTIF_ID);
        return n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void downloadsDataThenSystemThenTheRestIntoTheClientFolderWithProgress() throws Exception {
        server.manifest(entry("/misc/c.txt", 3, 1000), entry("/bgm/x.mp3", 2, 1000),
                entry("/system/b.txt", 2, 1000), entry("/data/a.txt", 1, 1000),
                entry("/../outside.txt", 1, 1000));
        AssetDownloadService.throttleMs = 201; // one worker, so the requests come in list order
        Host.launch();
        AssetDownloadService service = Host.startNext(AssetDownloadService.class).get();
        await(() -> progressText().endsWith(" · 1/3 (33%)"));
        await(() -> !AssetDownloadService.isRunning);

        assertEquals(Arrays.asList("/data/a.txt?v=1000", "/system/b.txt?v=1000", "/misc/c.txt?v=1000"),
                assetRequests());
        assertEquals("ccc", Host.read("/misc/c.txt"));
        assertEquals(new HashSet<>(Arrays.asList("/data/a.txt\t1000", "/system/b.txt\t1000", "/misc/c.txt\t1000")),
                new HashSet<>(index()));
        assertEquals(3, DownloadProgress.total);
        assertEquals(6, DownloadProgress.totalBytes);
        assertEquals("complete", DownloadProgress.status);
        assertFalse(DownloadProgress.active);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void aSecondRunFetchesNothingAndAChangedVersionIsFetchedAgain() throws Exception {
        server.manifest(entry("/data/a.txt", 1, 1000), entry("/system/b.txt", 2, 1000));
        Host.launchAndDownload();
        Host.launchAndDownload();
        assertEquals(2, assetRequests().size());

        server.put("/system/b.txt", "BB");
        server.manifest(entry("/data/a.txt", 1, 1000), entry("/system/b.txt", 2, 2000));
        Host.launchAndDownload();
        assertEquals(Arrays.asList("/system/b.txt?v=1000", "/system/b.txt?v=2000"), server.requested("/system/"));
        assertEquals("BB", Host.read("/system/b.txt"));
        assertTrue(index().contains("/system/b.txt\t2000"));
    }

    @Test public void aShortBodyIsDiscardedAndNotIndexed() throws Exception {
        server.manifest(entry("/data/a.txt", 5, 1000), entry("/system/b.txt", 2, 1000));
        Host.launchAndDownload();
        assertFalse(client("/data/a.txt").exists());
        assertFalse(client("/data/a.txt.part").exists());
        assertEquals(Arrays.asList("/system/b.txt\t1000"), index());
    }

    @Test public void noBaseUrlStopsTheServiceAndAManifestErrorEndsTheRunWithoutFiles() {
        AssetDownloadService idle = Robolectric.buildService(AssetDownloadService.class, new Intent())
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(idle).isStoppedBySelf());
        assertFalse(AssetDownloadService.isRunning);

        Host.launchAndDownload(); // the server has no manifest
        assertEquals("Manifest HTTP 404", DownloadProgress.status);
        assertEquals(Arrays.asList("/asset-manifest.json"), server.requested("/asset-manifest.json"));
        assertTrue(assetRequests().isEmpty());
        assertEquals(Arrays.asList(), Arrays.asList(client("").list()));
        assertTrue(shadowOf(app()).getAllStartedServices().isEmpty());
    }
}
