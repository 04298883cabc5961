/*
 * Builds the ongoing, low-importance download notification from the shared DownloadProgress fields
 * and gives it a tap action that reopens the app. Callers post the result themselves under
 * NOTIF_ID. build registers the channel first, so the notification can be shown even when nothing
 * else has created the channel yet. KeepAliveService cancels this ID when it starts.
 */
package com.milavia.ragnarok.BackgroundTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.milavia.ragnarok.MainActivity;
import com.milavia.ragnarok.R;

/** Builds the native download-progress notification. */
public final class DownloadNotification {

    /**
     * Kept apart from KeepAliveService's 9001 and 9002, so posting one of the three notifications
     * does not replace another.
     */
    public static final int NOTIF_ID = 9003;
    public static final String CHANNEL_ID = "milavia_downloads";

    private DownloadNotification() {}

    /** (Re)register the download channel. */
    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; below that, the builder's priority stands in for them.
        // Re-creating an existing channel ID keeps any importance the user has changed.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel c = new NotificationChannel(CHANNEL_ID, "Asset Downloads",
                    NotificationManager.IMPORTANCE_LOW);
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
    }

    /** Build the current progress notification from the live {@link DownloadProgress}. */
    public static Notification build(Context ctx) {
        ensureChannel(ctx);
        // percent is passed as-is against a max of 100, so it must already be in 0..100. Title,
        // text and percent are read when this runs, so each call is a snapshot of progress at that
        // moment.
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(DownloadProgress.title())
                .setContentText(DownloadProgress.text())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, DownloadProgress.percent, false)  // determinate bar
                .setContentIntent(returnIntent(ctx))                 // tap -> back to game
                .build();
    }

    /** Tap-to-return intent (mirrors KeepAliveService.buildReturnIntent). */
    public static PendingIntent returnIntent(Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
