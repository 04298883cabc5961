package com.milavia.ragnarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.milavia.ragnarok.BackgroundTask.AssetDownloadService;
import com.milavia.ragnarok.BackgroundTask.DownloadProgress;
import com.milavia.ragnarok.BackgroundTask.GzStore;
import com.milavia.ragnarok.BackgroundTask.KeepAliveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helper: Android's part of a run, which Robolectric leaves to the test. */
public final class Host {
    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity as the launcher would. */
    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Creates and starts the service that the app asked for next, as Android would. */
    public static <T extends Service> ServiceController<T> startNext(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Launches the app, sends it to the background and starts the keep-alive it asks for. */
    public static ServiceController<KeepAliveService> background() {
        ActivityController<MainActivity> activity = launch();
        shadowOf(app()).getNextStartedService(); // the asset download, not run here
        activity.pause().stop();
        return startNext(KeepAliveService.class);
    }

    /** Launches the app and runs the asset download it starts to its end. */
    public static ActivityController<MainActivity> launchAndDownload() {
        ActivityController<MainActivity> activity = launch();
        startNext(AssetDownloadService.class);
        await(() -> !AssetDownloadService.isRunning);
        return activity;
    }

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static File client(String path) {
        return new File(new File(app().getFilesDir(), "client"), path);
    }

    /** The text of the file at path under files/client. */
    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(client(path).toPath()), StandardCharsets.UTF_8);
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** Puts the app's process-wide switches back to their start values. */
    public static void reset() {
        AssetDownloadService.resetPacing();
        GzStore.enabled = false;
        DownloadProgress.active = false;
    }
}
