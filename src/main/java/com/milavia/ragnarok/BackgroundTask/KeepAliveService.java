/*
 * Runs a foreground service that keeps the app's page alive while the app is in the background.
 * onCreate posts the connection notification, takes a partial wake lock and a Wi-Fi lock, and
 * starts two main-thread loops. The ping loop calls a page function in the shared WebView every 5
 * s, at most 1440 times, and renews the wake lock as it goes. The 2-minute loop re-posts the
 * foreground notification while DownloadProgress.active is set, or otherwise posts a reminder,
 * then calls UpdateChecker. onTaskRemoved, onTimeout and onDestroy cancel both loops and release
 * the locks, and isRunning tells static callers whether the service is in the foreground.
 */
package com.milavia.ragnarok.BackgroundTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.milavia.ragnarok.MainActivity;
import com.milavia.ragnarok.R;

public class KeepAliveService extends Service {

    private static final String TAG             = "KeepAlive";
    private static final String CHANNEL_ID      = "milavia_keepalive";
    private static final String REMINDER_CHANNEL_ID = "milavia_reminder";
    private static final int    NOTIF_ID        = 9001;
    private static final int    REMINDER_ID     = 9002;

    // True while the service is in the foreground
    public static volatile boolean isRunning = false;
    /**
     * Period of the reminder loop. Its first tick runs at once from onCreate and the next one two
     * minutes later.
     */
    private static final long REMINDER_INTERVAL_MS = 2 * 60_000L;
    private static final long PING_INTERVAL_MS     =  5_000L;
    private static final long PING_FIRST_DELAY     =  1_000L;

    // 30-min wake-lock slices, re-acquired every 20 min before they expire
    private static final long WAKE_SLICE_MS       = 30 * 60_000L;
    /**
     * Renewing at 20 min leaves 10 min before the 30-min slice times out. Renewal only happens
     * inside the ping loop, so once that loop ends the lock lapses at most 30 min after the last
     * renewal.
     */
    private static final long WAKE_RENEW_EVERY_MS = 20 * 60_000L;

    // Ping every 5 s × 1440 = 7200 s = 2 hours.
    private static final int PING_MAX_COUNT = 1440;

    /**
     * SharedPreferences file read and written by the static reminder-toggle helpers.
     */
    private static final String PREFS = "milavia_prefs";
    private static final String KEY_REMINDERS = "reminders_enabled";

    /**
     * Both locks are set to non-reference-counted, so a repeated acquire only resets the hold and
     * one release frees it. releaseLock nulls them, which turns renewLocksIfDue into a no-op
     * afterwards.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private long wakeAcquiredAt = 0L;

    // Drives window.__RO_sendPing() directly on the WebView while the
    // Activity is backgrounded. Stops itself after PING_MAX_COUNT (2 h).
    private final Handler pingHandler = new Handler(Looper.getMainLooper());
    /**
     * Reset to 0 in onCreate and incremented before each ping, so pings are numbered 1..1440. The
     * run after ping 1440 returns without rescheduling.
     */
    private int pingCount = 0;
    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            if (pingCount >= PING_MAX_COUNT) {
                // The seconds figure assumes the 5 s interval: 1440 × 5 = 7200 s.
                Log.i(TAG, "Ping loop finished after " + pingCount + " pings (" + (pingCount * 5) + "s)");
                return;
            }
            pingCount++;
            renewLocksIfDue();
            sendJsPing(pingCount);
            // Rescheduling comes after the ping, so each gap is measured from the end of a run.
            // removeCallbacks in the stop paths cancels the pending run.
            pingHandler.postDelayed(this, PING_INTERVAL_MS);
        }
    };

    private final Handler reminderHandler = new Handler(Looper.getMainLooper());
    private final Runnable reminderRunnable = new Runnable() {
        @Override
        public void run() {
            // A running download takes the reminder's place, so no reminder is posted while
            // DownloadProgress.active is true, even when reminders are enabled.
            if (DownloadProgress.active) {
                // A download is running – refresh the ongoing notification
                // instead of posting a reminder.
                refreshProgress(KeepAliveService.this);
            } else if (remindersEnabled(KeepAliveService.this)) {
                postReminder();
            }
            // Update check piggybacks on the 2-min tick.
            UpdateChecker.checkAsync(KeepAliveService.this);
            // Reposted on every tick with no count limit, unlike the ping loop, so only a stop
            // path's removeCallbacks ends it.
            reminderHandler.postDelayed(this, REMINDER_INTERVAL_MS);
        }
    };

    public static boolean remindersEnabled(Context ctx) {
        // Defaults to true, so reminders stay on until setRemindersEnabled(ctx, false) is called.
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_REMINDERS, true);
    }

    public static void setRemindersEnabled(Context ctx, boolean enabled) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_REMINDERS, enabled).apply();
        if (!enabled) {
            // Clear any reminder already posted so it disappears now, not just on the next tick.
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(REMINDER_ID);
        }
    }

    /** Calls window.__RO_sendPing() in the live WebView. */
    private void sendJsPing(int n) {
        // sWebView itself may be null, and get() on it may return null once the WebView is
        // collected. Either case skips only this ping; the loop keeps running.
        if (MainActivity.sWebView == null) {
            Log.w(TAG, "ping #" + n + " skipped — sWebView is null");
            return;
        }
        WebView wv = MainActivity.sWebView.get();
        if (wv == null) {
            Log.w(TAG, "ping #" + n + " skipped — WebView GC'd");
            return;
        }
        try {
            // resumeTimers acts on all WebViews in the process, so it undoes any pause of
            // JavaScript timers before the ping. Both calls need the main thread, which is why the
            // handler uses the main looper.
            wv.resumeTimers();
            // The script yields true or false from __RO_sendPing, or an 'err:' string if it threw.
            // The callback only logs that result.
            wv.evaluateJavascript(
                    "(function(){try{return !!(window.__RO_sendPing && window.__RO_sendPing());}catch(e){return 'err:'+e;}})()",
                    r -> Log.i(TAG, "ping #" + n + " → __RO_sendPing returned " + r));
        } catch (Exception e) {
            Log.w(TAG, "ping #" + n + " evaluateJavascript failed: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannels(this);
        Notification n = buildForeground(this);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                ServiceCompat.startForeground(this, NOTIF_ID, n, 0);
            }
        } catch (Exception e) {
            // If startForeground throws, the service stops before any lock or loop is started, and
            // isRunning stays false.
            stopSelf();
            return;
        }
        isRunning = true;

        // Clear any leftover download-progress notification.
        NotificationManager nmProg = getSystemService(NotificationManager.class);
        // The progress notification uses its own ID, so one left over from an earlier run would
        // otherwise stay visible next to the connection notification.
        if (nmProg != null) nmProg.cancel(DownloadNotification.NOTIF_ID);

        // Hold a partial wake lock for 30 min, renewed every 20 min
        // before expiry by renewLocksIfDue().
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MilaVia::KeepAlive");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_SLICE_MS);
            wakeAcquiredAt = System.currentTimeMillis();
        }

        // Hold a Wi-Fi lock so the radio stays responsive while the screen is off.
        acquireWifiLock();

        // post rather than postDelayed, so the first tick, and with it the first reminder or
        // update check, runs as soon as onCreate returns to the looper.
        reminderHandler.post(reminderRunnable);

        // Locks are held; now drive the JS ping loop, first ping after 1 s.
        pingCount = 0;
        pingHandler.postDelayed(pingRunnable, PING_FIRST_DELAY);
        Log.i(TAG, "Background ping loop started: first in " + PING_FIRST_DELAY
                + "ms, then every " + PING_INTERVAL_MS + "ms, max " + PING_MAX_COUNT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // sets everything up again, so no per-start work is done here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped the app from recents — stop everything immediately
        isRunning = false;
        pingHandler.removeCallbacks(pingRunnable);
        reminderHandler.removeCallbacks(reminderRunnable);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(REMINDER_ID);
        releaseLock();
        // STOP_FOREGROUND_REMOVE also takes down the connection notification. The reminder is
        // cancelled separately because it is an ordinary notification with its own ID.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void postReminder() {
        // Unlike the foreground notification, this one alerts every time (high channel, all
        // defaults, setOnlyAlertOnce false) and is dismissed on tap. Reusing REMINDER_ID replaces
        // the previous reminder instead of stacking a new one.
        Notification n = new NotificationCompat.Builder(this, REMINDER_CHANNEL_ID)
                .setContentTitle("Hello Adventurer, Your party is waiting!")
                .setContentText("Tap to return and continue your adventure!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(buildReturnIntent())
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(REMINDER_ID, n);
    }

    @Override
    public void onTimeout(int startId) {
        // Foreground-service time limit reached: stop cleanly.
        isRunning = false;
        pingHandler.removeCallbacks(pingRunnable);
        reminderHandler.removeCallbacks(reminderRunnable);
        releaseLock();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Delegates to the single-argument overload, so both timeout callbacks stop the same way
        // and fgsType is ignored.
        onTimeout(startId);
    }

    @Override
    public void onDestroy() {
        // Repeats the stop steps because the service can be destroyed without onTaskRemoved or
        // onTimeout. Removing callbacks again has no effect, and releaseLock skips locks that are
        // null or not held.
        isRunning = false;
        pingHandler.removeCallbacks(pingRunnable);
        reminderHandler.removeCallbacks(reminderRunnable);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(REMINDER_ID);
        releaseLock();
        super.onDestroy();
    }

    private void releaseLock() {
        // isHeld also covers the case where the 30-min slice has already timed out.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        wifiLock = null;
    }

    private void acquireWifiLock() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            // FULL_LOW_LATENCY exists only from API 29; older devices get FULL_HIGH_PERF.
            int mode = Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wm.createWifiLock(mode, "MilaVia::KeepAliveWifi");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (Exception e) {
            // A failure is only logged. The service keeps running without the Wi-Fi lock, and
            // releaseLock skips the null field.
            Log.w(TAG, "Wi-Fi lock unavailable", e);
        }
    }

    private void renewLocksIfDue() {
        long now = System.currentTimeMillis();
        if (wakeLock == null) return;
        // Renews when the lock has lapsed or 20 min have passed. Example: after an acquire at t=0,
        // every 5 s ping returns here until t=20 min; then the lock is re-acquired for 30 min and
        // the next renewal falls due at t=40 min.
        if (wakeLock.isHeld() && (now - wakeAcquiredAt) < WAKE_RENEW_EVERY_MS) return;
        // Re-acquire with the explicit 30-min slice and refresh
        // wakeAcquiredAt so the next renewal comes 20 min later.
        try {
            wakeLock.acquire(WAKE_SLICE_MS);
            wakeAcquiredAt = now;
        } catch (Exception e) {
            Log.w(TAG, "Wake lock renew failed", e);
        }
    }

    private PendingIntent buildReturnIntent() {
        return returnIntent(this);
    }

    /**
     * Built the same way as DownloadNotification.returnIntent. Request code 0 with an equal intent
     * makes both resolve to one PendingIntent, and FLAG_IMMUTABLE gives the explicit mutability
     * that API 31+ requires.
     */
    private static PendingIntent returnIntent(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Build the foreground "connection" notification. */
    private static Notification buildForeground(Context ctx) {
        createChannels(ctx);
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(returnIntent(ctx))
                .setContentTitle("Hello Adventurer, Your party is waiting!")
                .setContentText("Tap to return and continue your adventure!")
                .build();
    }

    /** Re-post the (already-running) foreground notification in place;
     *  no-op if the service isn't up. */
    public static void refreshProgress(Context ctx) {
        // Re-posts the same connection title and text with no progress figures. Reusing NOTIF_ID
        // replaces the foreground notification in place.
        if (!isRunning) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, buildForeground(ctx));
    }

    private static void createChannels(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;
            // LOW importance keeps the persistent connection notification quiet, while the
            // reminder channel is HIGH so reminders can sound and peek. Re-creating these channels
            // on each call keeps any importance the user has changed.
            NotificationChannel svc = new NotificationChannel(CHANNEL_ID, "Connection",
                    NotificationManager.IMPORTANCE_LOW);
            svc.setShowBadge(false);
            nm.createNotificationChannel(svc);

            NotificationChannel rem = new NotificationChannel(REMINDER_CHANNEL_ID, "Return Reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            rem.setShowBadge(true);
            nm.createNotificationChannel(rem);
        }
    }
}
