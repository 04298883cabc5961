package com.milavia.ragnarok.BackgroundTask;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <b>Priority Fetcher</b>: fetches files that were requested live but were
 * missing from the local cache straight from their origin URL, rather than
 * waiting for the background download walker to reach them.
 * <p>
 * Requests are batched inside a quiet window: every {@link #enqueue}
 * restarts the timer, so a burst of requests lands as one ordered drain, and
 * nothing fetches until no new request has arrived for {@code QUIET_MS}.
 * The worker pool is sized by memory class and core count and runs at low
 * priority. Each file is written to a partial file and renamed into place,
 * then reported through {@link AssetDownloadService#recordExternalDone}.
 */
public final class PriorityFetcher {

    private static final String TAG = "AssetDL-Prio";

    private static final long QUIET_MS = 10_000;
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT = 30_000;

    /** relKey (no leading slash) -> absolute URL, awaiting the next drain. */
    private static final Map<String, String> pending = new LinkedHashMap<>();
    /** relKeys currently being written by a worker — dedupe against re-enqueue. */
    private static final Set<String> inFlight = Collections.synchronizedSet(new HashSet<>());
    private static ScheduledExecutorService scheduler;
    private static ExecutorService workers;
    private static File clientDir;
    private static long lastEnqueueAt = 0;
    private static boolean drainScheduled = false;

    private PriorityFetcher() {}

    /**
     * Queue one live-fetched file for a later, gentle drain. Only records the
     * URL and (re)arms the quiet-window tick; the fetch itself runs later on
     * the worker pool.
     */
    public static synchronized void enqueue(Context context, String url, String relKey) {
        if (url == null || relKey == null) return;
        // Only http and https URLs are queued; anything else is dropped without a log line.
        if (!(url.startsWith("https://") || url.startsWith("http://"))) return;
        // Keys are normalised to forward slashes with no leading slash, so "\a\b" and "/a/b" both
        // become "a/b" and share one pending entry.
        String key = relKey.replace('\\', '/');
        while (key.startsWith("/")) key = key.substring(1);
        // Any key containing "..", even inside a single file name, is rejected, so no key can
        // climb above clientDir through a parent segment.
        if (key.isEmpty() || key.contains("..")) return;

        // Set once from the first caller's context; later calls reuse it, and the pools below are
        // built only once too.
        if (clientDir == null) {
            clientDir = new File(context.getApplicationContext().getFilesDir(), "client");
        }
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Two workers by default, three when the heap class is above 192 MB with more than 4
            // cores, four at 384 MB or more with 8 or more cores. For example, 256 MB on 8 cores
            // gives 3. With no ActivityManager the heap counts as 192, which keeps 2.
            int heapMb = (am != null) ? am.getMemoryClass() : 192;
            int cores = Runtime.getRuntime().availableProcessors();
            int poolSize = 2;
            if (heapMb > 192 && cores > 4) poolSize = 3;
            if (heapMb >= 384 && cores >= 8) poolSize = 4;
            workers = Executors.newFixedThreadPool(poolSize, r -> {
                Thread t = new Thread(r, "asset-dl-prio");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
        }

        // Files already being fetched by a worker are not queued again.
        if (!inFlight.contains(key)) {
            // Re-enqueueing a pending key only replaces its URL; the LinkedHashMap keeps its first
            // position in drain order.
            pending.put(key, url);
        }
        lastEnqueueAt = System.currentTimeMillis();
        // At most one tick is armed at a time; later enqueues only move lastEnqueueAt, and the
        // tick re-arms itself.
        if (!drainScheduled) {
            drainScheduled = true;
            scheduler.schedule(PriorityFetcher::maybeDrain, QUIET_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Drain tick: if the quiet window has already been satisfied, fetch now;
     *  otherwise re-arm for the actual remaining gap. An enqueue during the
     *  wait pushes the real lastEnqueueAt later, so the chain naturally stays
     *  one-deep instead of racing ahead of a still-chatty client. */
    private static void maybeDrain() {
        Map<String, String> batch;
        synchronized (PriorityFetcher.class) {
            long quietFor = System.currentTimeMillis() - lastEnqueueAt;
            // Example: enqueues at 0 and 7000 ms. The tick at 10000 sees quietFor 3000 and re-arms
            // for 7000, so it fires at 17000, exactly QUIET_MS after the last enqueue.
            if (quietFor < QUIET_MS) {
                scheduler.schedule(PriorityFetcher::maybeDrain, QUIET_MS - quietFor, TimeUnit.MILLISECONDS);
                return;
            }
            // Cleared under the same lock that takes the batch, so any enqueue after this point
            // arms a fresh tick.
            drainScheduled = false;
            batch = takePending();
        }
        submitBatch(batch);
    }

    /**
     * Kick a drain immediately, skipping the quiet window. No-op when nothing
     * was ever enqueued this process run.
     */
    public static synchronized void flushNow() {
        if (scheduler != null) {
            // Runs on the scheduler thread, so it never overlaps a maybeDrain tick. An already
            // armed tick still fires later and finds pending empty, or re-arms.
            scheduler.execute(PriorityFetcher::drainNow);
        }
    }

    private static void drainNow() {
        Map<String, String> batch;
        synchronized (PriorityFetcher.class) {
            batch = takePending();
        }
        submitBatch(batch);
    }

    private static Map<String, String> takePending() {
        Map<String, String> batch = new LinkedHashMap<>(pending);
        pending.clear();
        // Moved to inFlight under the lock that empties pending, so enqueue always finds a key in
        // one of the two sets.
        inFlight.addAll(batch.keySet());
        return batch;
    }

    private static void submitBatch(Map<String, String> batch) {
        if (batch.isEmpty()) return;
        Log.i(TAG, "draining " + batch.size() + " live-fetched files to cache");
        for (Map.Entry<String, String> e : batch.entrySet()) {
            final String relKey = e.getKey();
            final String url = e.getValue();
            workers.submit(() -> {
                try {
                    // Also lowers the Linux thread priority; if that fails, the Java priority set
                    // by the factory still applies.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Exception ignored) {
                }
                try {
                    File dest = new File(clientDir, relKey);
                    // An existing non-empty file is not fetched again but is still reported done.
                    // A failed fetch reports nothing. The key still leaves inFlight and is retried
                    // only on a later enqueue.
                    if (!dest.exists() || dest.length() <= 0) {
                        if (!fetchTo(url, dest)) return;
                    }
                    // Report the file as present so it is not downloaded again.
                    AssetDownloadService.recordExternalDone(clientDir, "/" + relKey);
                } finally {
                    inFlight.remove(relKey);
                }
            });
        }
    }

    private static boolean fetchTo(String url, File dest) {
        // Bytes go to a sibling ".prio.part" file, so dest never holds a half-written download.
        File partial = new File(dest.getAbsolutePath() + ".prio.part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return false;
            }
            File parent = dest.getParentFile();
            // The mkdirs result is not checked; a failure surfaces as the FileOutputStream
            // exception below.
            if (parent != null) parent.mkdirs();
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(partial)) {
                byte[] buf = new byte[16384];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            // The old dest is removed first, because File.renameTo need not overwrite an existing
            // target.
            if (dest.exists()) dest.delete();
            return partial.renameTo(dest);
        } catch (Exception e) {
            Log.w(TAG, "failed " + url + ": " + e.getClass().getSimpleName());
            // Any exception, including a read timeout mid-stream, drops the partial file.
            partial.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
