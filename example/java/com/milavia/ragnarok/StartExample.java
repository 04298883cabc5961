package com.milavia.ragnarok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.milavia.ragnarok.BackgroundTask.AssetDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Runs the app here with Robolectric as its host, against the server stand-in in stubs/
 * (README: "Start"). It does the host's part only: launches MainActivity, creates and starts
 * each service that the app starts, moves the app to the background and back, runs the main
 * looper, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        startServices(app);
        while (AssetDownloadService.isRunning) Thread.sleep(100);

        activity.pause().stop();
        startServices(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(2000); // the update check runs on its own thread

        File client = new File(app.getFilesDir(), "client");
        System.out.println("== files under files/client");
        try (Stream<Path> files = Files.walk(client.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println(client.toPath().relativize(f)));
        }
        System.out.println("== .download-index");
        System.out.print(new String(Files.readAllBytes(new File(client, ".download-index").toPath())));
        System.out.println("== notifications");
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println(n.getId() + ": " + n.getNotification().extras.getString("android.title")
                    + " / " + n.getNotification().extras.getString("android.text"));
        }
        System.out.println("== JavaScript sent to the WebView");
        System.out.println(shadowOf(MainActivity.sWebView.get()).getLastEvaluatedJavascript());

        activity.start().resume();
        Intent stopped = shadowOf(app).getNextStoppedService();
        System.out.println("== back in the foreground, stopped: " + stopped.getComponent().getShortClassName());
    }

    /** Creates and starts every service that the app has started so far, as Android would. */
    @SuppressWarnings("unchecked")
    private static void startServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            System.out.println("== starting " + cls.getSimpleName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }
}
