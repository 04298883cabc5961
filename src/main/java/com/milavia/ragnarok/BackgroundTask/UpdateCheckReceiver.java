/*
 * Handles the update-check alarm and the boot and package-replaced broadcasts. Boot and package
 * replacement only re-arm the alarm through UpdateChecker.arm. Any other action runs
 * UpdateChecker.runCheck on a new thread while goAsync keeps the broadcast open, then re-arms and
 * releases it, so the alarm chain continues even when a check throws.
 */
package com.milavia.ragnarok.BackgroundTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateCheckReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK = "com.milavia.ragnarok.CHECK_UPDATE";
    private static final String TAG = "TrivalUpdateCheck";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        // A null intent gives a null action, which falls through to a normal check.
        String action = (intent != null) ? intent.getAction() : null;

        // Alarms don't survive a reboot or an app update — only re-arm here,
        // without running a check.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.i(TAG, "Re-arming update check after " + action);
            UpdateChecker.arm(app);
            return;
        }

        // goAsync lets the network check outlive the return of onReceive, until finish is called
        // in the finally block below.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateChecker.runCheck(app);
                } catch (Throwable t) {
                    Log.w(TAG, "check failed: " + t.getClass().getSimpleName() + " " + t.getMessage());
                } finally {
                    // Always keep the next alarm armed and release the receiver.
                    try { UpdateChecker.arm(app); } catch (Throwable ignore) { }
                    pending.finish();
                }
            }
        }, "milavia-update-check").start();
    }
}
