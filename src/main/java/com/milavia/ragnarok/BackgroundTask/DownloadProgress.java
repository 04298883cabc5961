package com.milavia.ragnarok.BackgroundTask;

import java.util.Locale;

/**
 * Process-wide download progress read by the native notification.
 *
 * The displayed total is capped at 3 GB; the downloaded amount is derived from
 * totalBytes minus the pending (not-yet-downloaded) byte count.
 */
public final class DownloadProgress {

    private DownloadProgress() {}

    /** Download-size cap shown in the text. */
    private static final long TOTAL_CAP = 3L * 1024L * 1024L * 1024L;  // 3 GB

    /**
     * Each field is volatile on its own, so a reader on another thread may see values from
     * different updates.
     */
    public static volatile int total = 0;            // total asset files
    public static volatile int current = 0;           // files downloaded so far
    public static volatile int percent = 0;           // determinate bar 0..100
    public static volatile long totalBytes = 0;       // total bytes to download
    public static volatile long pendingBytes = 0;     // bytes not yet downloaded
    public static volatile String status = "starting";
    public static volatile boolean active = false;

    public static String title() {
        return "Downloading resources for MilaVia";
    }

    /** "X MB / Y GB · NN%", with Y capped at 3 GB. */
    public static String text() {
        long cap = Math.min(totalBytes, TOTAL_CAP);
        // For example, totalBytes 4 GB and pendingBytes 1 GB give cap 3 GB and current 3 GB, shown
        // as "3072.0 MB / 3.00 GB". Pending bytes above the total clamp to 0.
        long current = Math.min(Math.max(0, totalBytes - pendingBytes), cap);
        return mb(current) + " / " + gb(cap) + " · " + percent + "%";
    }

    public static String mb(long bytes) {
        // Locale.US forces a dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    public static String gb(long bytes) {
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }
}
