/*
 * Checks a JSON manifest for a newer app version and posts a notification when one appears.
 * schedule stores the manifest URL and installed version in shared preferences and arms a one-shot
 * alarm. That alarm fires UpdateCheckReceiver, which calls runCheck and then arm to set the next
 * alarm, so the chain renews itself. runCheck reads the stored values, fetches the manifest's
 * version field, compares it with isNewer, and records the version it notified about so each new
 * version raises at most one notification. checkAsync runs the same check on demand from a plain
 * thread.
 */
package com.milavia.ragnarok.BackgroundTask;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Lightweight update check. Fetches the version manifest off the UI thread
 * (requesting it with {@code Cache-Control: no-cache}), compares it to the
 * installed version, and raises a notification when a newer build exists.
 * Checks are scheduled with one-shot alarms that the receiver re-arms.
 */
public class UpdateChecker {
    private static final String TAG = "TrivalUpdateCheck";

    private static final String PREFS = "milavia_update_check";
    private static final String KEY_MANIFEST_URL = "manifestUrl";
    private static final String KEY_CURRENT_VERSION = "currentVersion";
    private static final String KEY_NOTIFIED_VERSION = "notifiedVersion";
    private static final String DEFAULT_MANIFEST_URL = "https://game-updates.example/client/mobile-updates/manifest.json";

    private static final int UPDATE_NOTIF_ID = 9004;
    public static final String UPDATE_CHANNEL_ID = "milavia_updates";

    /**
     * With schedule, the first alarm fires 900,000 ms (15 minutes) later. Each arm after that
     * waits 7,200,000 ms (2 hours).
     */
    private static final long FIRST_CHECK_MS = 15L * 60L * 1000L;          // ~15 min after schedule()
    private static final long CHECK_INTERVAL_MS = 2L * 60L * 60L * 1000L;  // then every ~2 h

    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 15_000;

    /**
     * Set and cleared only by checkAsync. Checks that the receiver starts through runCheck neither
     * read nor change it.
     */
    private static volatile boolean checking = false;

    private UpdateChecker() {}

    /** Fire a one-off check off the UI thread. Safe to call from the Activity. */
    public static void checkAsync(Context context) {
        // A call made while an earlier checkAsync thread is still running returns without starting
        // another check.
        if (checking) return;
        checking = true;
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try { runCheck(app); }
                catch (Throwable t) { Log.w(TAG, "async check failed: " + t.getClass().getSimpleName() + " " + t.getMessage()); }
                finally { checking = false; }
            }
        }, "milavia-update-check-fgs").start();
    }

    /** Store the manifest URL / current version and arm the first check. */
    public static void schedule(Context context, String manifestUrl, String currentVersion) {
        SharedPreferences.Editor ed = prefs(context).edit();
        // Null or empty arguments leave any stored value in place, so a partial call does not
        // erase an earlier URL or version.
        if (manifestUrl != null && !manifestUrl.isEmpty()) ed.putString(KEY_MANIFEST_URL, manifestUrl);
        if (currentVersion != null && !currentVersion.isEmpty()) ed.putString(KEY_CURRENT_VERSION, currentVersion);
        ed.apply();
        armIn(context, FIRST_CHECK_MS);
    }

    /** Re-arm for the next regular check — called from the receiver and boot. */
    public static void arm(Context context) {
        armIn(context, CHECK_INTERVAL_MS);
    }

    public static void armIn(Context context, long delayMs) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Wall-clock time, matching RTC_WAKEUP. For example, a delay of 900,000 ms fires 15
        // minutes from now.
        long trigger = System.currentTimeMillis() + delayMs;
        // Inexact, doze-friendly. The receiver re-arms itself each fire.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        // Each call builds the same intent with request code 0, so every call returns the same
        // PendingIntent. Arming again therefore replaces the pending alarm instead of adding a
        // second one.
        Intent i = new Intent(context, UpdateCheckReceiver.class);
        i.setAction(UpdateCheckReceiver.ACTION_CHECK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // API 31 and above require a mutability flag on PendingIntent. Immutable is enough because
        // nothing fills in the intent later.
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, i, flags);
    }

    /** Performs the actual manifest fetch + compare. Runs on a background thread. */
    public static void runCheck(Context context) {
        SharedPreferences p = prefs(context);
        String manifestUrl = p.getString(KEY_MANIFEST_URL, null);
        String currentVersion = p.getString(KEY_CURRENT_VERSION, null);
        // A missing stored URL falls back to the built-in default, so runCheck works even if
        // schedule never ran.
        if (manifestUrl == null || manifestUrl.isEmpty()) manifestUrl = DEFAULT_MANIFEST_URL;

        String latest = fetchVersion(manifestUrl);
        // A network, HTTP or JSON failure, or a manifest without a version, ends the check
        // quietly. The next alarm retries it.
        if (latest == null) return;
        if (!isNewer(latest, currentVersion)) {
            Log.i(TAG, "Up to date (latest=" + latest + ", current=" + currentVersion + ")");
            return;
        }
        // Stops repeat notifications on every two-hour alarm. A later, different version passes
        // this test and notifies again.
        if (latest.equals(p.getString(KEY_NOTIFIED_VERSION, null))) {
            Log.i(TAG, "Already notified about " + latest);
            return;
        }

        Log.i(TAG, "Update available: " + latest + " (running " + currentVersion + ")");
        notifyAvailable(context, latest);
        // Recorded only after notifyAvailable has run, so a check that fails before this line does
        // not mark the version as announced.
        p.edit().putString(KEY_NOTIFIED_VERSION, latest).apply();
    }

    private static String fetchVersion(String manifestUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(manifestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Cache-Control", "no-cache");

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Manifest HTTP " + code);
                return null;
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            char[] buf = new char[4096];
            int n;
            while ((n = br.read(buf)) != -1) sb.append(buf, 0, n);
            br.close();

            JSONObject j = new JSONObject(sb.toString());
            // optString with a null fallback returns null when the key is missing, which runCheck
            // treats like a failed fetch.
            return j.optString("version", null);
        } catch (Exception e) {
            Log.w(TAG, "Manifest check failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static void ensureUpdateChannel(Context context) {
        // Notification channels exist only from API 26. On older releases the notification is
        // posted without one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(
                UPDATE_CHANNEL_ID, "Game Updates",
                NotificationManager.IMPORTANCE_HIGH);
        // Runs before every notification. Creating a channel whose id already exists does not
        // reset the importance the user chose for it.
        channel.setDescription("Tells you when a new version of MilaVia is ready to install.");
        channel.setShowBadge(true);
        nm.createNotificationChannel(channel);
    }

    /** Raise the "update available" status-bar notification. */
    public static void notifyAvailable(Context context, String version) {
        ensureUpdateChannel(context);

        // A null or empty version still produces a generic message instead of "Version null".
        String body = (version != null && !version.isEmpty())
                ? "Version " + version + " is ready. Tap to install."
                : "Tap to install the latest version.";

        Notification n = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("MilaVia update available")
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentIntent(DownloadNotification.returnIntent(context))
                .build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means a later notification replaces the earlier one instead of stacking with
        // it, and clearNotification can cancel it by the same id.
        if (nm != null) nm.notify(UPDATE_NOTIF_ID, n);
    }

    /** Cancel the update notification. */
    public static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(UPDATE_NOTIF_ID);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Numeric-aware version compare. A first segment above 9999 marks a build
     *  stamp; if exactly one side is a build stamp, the remote counts as newer
     *  only when the local side is the stamp. Otherwise compares segment-wise. */
    static boolean isNewer(String remote, String local) {
        if (remote == null) return false;
        // With no stored installed version, any fetched version counts as newer and triggers a
        // notification.
        if (local == null || local.isEmpty()) return true; // installed version unknown yet
        // Splitting on runs of non-digits turns "1.2.10-beta" into 1, 2, 10. A leading non-digit,
        // as in "v1.2", gives an empty first element, which part reads as 0.
        String[] r = remote.split("[^0-9]+");
        String[] l = local.split("[^0-9]+");
        boolean rStamp = part(r, 0) > 9999L;
        boolean lStamp = part(l, 0) > 9999L;
        // Example: remote "12345" against local "1.4" gives rStamp true and lStamp false, so the
        // result is false. Remote "1.4" against local "12345" gives true.
        if (rStamp != lStamp) return lStamp; // mixed formats: newer only when local is the stamp
        // Missing trailing segments count as 0, so "1.2" and "1.2.0" compare equal. Example:
        // "1.2.10" against "1.2.9" first differs at index 2, where 10 > 9, so the result is true.
        int len = Math.max(r.length, l.length);
        for (int i = 0; i < len; i++) {
            long rv = part(r, i);
            long lv = part(l, i);
            if (rv != lv) return rv > lv;
        }
        // Versions that are equal in every segment are not newer.
        return false;
    }

    private static long part(String[] a, int i) {
        // Out-of-range indexes, empty strings and digit runs too long for a long all read as 0.
        if (i >= a.length || a[i].isEmpty()) return 0;
        try { return Long.parseLong(a[i]); } catch (NumberFormatException e) { return 0; }
    }
}
