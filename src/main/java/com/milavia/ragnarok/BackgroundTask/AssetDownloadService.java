package com.milavia.ragnarok.BackgroundTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.milavia.ragnarok.MainActivity;
import com.milavia.ragnarok.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that pulls every client asset listed in the server's
 * asset manifest into filesDir/client/, preserving the relative directory layout.
 *
 *   - Partial wake-lock + foreground service so the download keeps going.
 *   - Append-only index file so a restart skips files that are already current.
 *   - Per-file HTTP timeouts and incomplete-file detection so a mid-stream drop
 *     doesn't leave a truncated file that looks like a success.
 *   - Downloads are spread across a small pool of workers, one connection per file.
 *   - Order: /data/ first, /system after, everything else last.
 *   - Paths under the EXCLUDE prefixes are never downloaded.
 */
public class AssetDownloadService extends Service {

    private static final String TAG = "AssetDL";
    public static final String  CHANNEL_ID = "milavia_downloads";
    public static final String  EXTRA_BASE_URL = "baseUrl";
    public static final int     NOTIF_ID   = 9100;
    private static final long   NOTIFY_INTERVAL_MS = 5_000; // minimum gap between notification posts
    private static final int CONNECT_TIMEOUT = 15_000;
    private static final int READ_TIMEOUT    = 30_000;
    // Watchdog ceiling on the whole manifest fetch: after this the fetching thread
    // is interrupted so a server that never answers can't stall the run.
    private static final int MANIFEST_TOTAL_TIMEOUT = 20_000;

    // Upper bound for the byte denominator shown in the notification.
    private static final long TOTAL_CAP = 3L * 1024 * 1024 * 1024; // 3 GB
    // Download pacing control, read directly by every worker thread so a change
    // takes effect on the next loop iteration. While paused, workers start no new files.
    public static volatile boolean paused = false;
    /**
     * The default equals EXTRA_WORKER_THROTTLE_CEILING_MS, so at default pacing all workers run.
     * Only a larger throttleMs parks workers 1 and up.
     */
    private static final long THROTTLE_BETWEEN_FILES_MS = 200L;
    /**
     * While throttleMs is above this value, only worker 0 keeps downloading;
     * the extra workers wait.
     */
    private static final long EXTRA_WORKER_THROTTLE_CEILING_MS = 200L;
    public static volatile long throttleMs = THROTTLE_BETWEEN_FILES_MS;

    // Manifest path prefixes (lower-case) that are never downloaded.
    private static final String[] EXCLUDE = {
        "/bgm/", "/resources/", "/ai_backup/", "/ai_sakray/"
    };

    // UNKNOWN_VERSION: the index entry carries no version.
    private static final long UNKNOWN_VERSION = -1L;

    /** True only while this service is actually running a download. */
    public static volatile boolean isRunning = false;

    /** The running instance, so recordExternalDone() can reuse its index writer. */
    private static volatile AssetDownloadService current;
    /** Guards appends to the index file when no run is active. */
    private static final Object EXTERNAL_INDEX_LOCK = new Object();

    private String  baseUrl;
    private File    clientDir;
    private File    indexFile;

    private NotificationManager nm;
    private PowerManager.WakeLock wakeLock;

    // ----- Worker context (fields so every pooled worker shares one view) -----
    private volatile boolean running = false;
    private volatile Thread  workerThread;   // the run() thread, so a new start can tell a live run from a dead one
    // path -> version: files installed in this client. Shared across workers (ConcurrentHashMap).
    private final Map<String, Long> index     = new ConcurrentHashMap<>();
    // Progress counters, updated by every worker.
    private final AtomicInteger doneCount = new AtomicInteger(0);
    private final AtomicLong    doneBytes = new AtomicLong(0); // bytes covered so far (incl. already-on-disk), for the UI
    private int total = 0;
    private long totalBytes = 0;
    private long lastNotify     = 0L;
    private long lastNotifyPost = 0L;   // last time we actually posted the notification

    /** Reset pacing to normal: not paused, default throttle. */
    public static void resetPacing() {
        paused = false; throttleMs = THROTTLE_BETWEEN_FILES_MS;
    }

    /**
     * Record one file as done in the shared index when it was put in place by
     * something other than the downloader.
     *
     *   - If a download run is active, go through its own index writer, which
     *     stays open for the whole run.
     *   - Otherwise, append a line (without version) to the index file directly.
     */
    public static void recordExternalDone(File clientDir, String relPath) {
        AssetDownloadService s = current;
        if (s != null && s.running && s.indexWriter != null) {
            // UNKNOWN_VERSION makes the next pre-scan fall back to the mtime comparison in
            // isCurrent().
            s.markDone(relPath, UNKNOWN_VERSION); // no version available on this path
            return;
        }
        synchronized (EXTERNAL_INDEX_LOCK) {
            try {
                clientDir.mkdirs();
                // A line without a tab; loadIndex() reads it as UNKNOWN_VERSION.
                try (Writer w = new BufferedWriter(new FileWriter(new File(clientDir, ".download-index"), true))) {
                    w.write(relPath);
                    w.write("\n");
                }
            } catch (Exception ignored) {}
        }
    }

    // Append-only index writer shared by every worker thread (all writes go
    // through this object's intrinsic lock — see markDone()).
    private Writer indexWriter;

    @Override public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannel();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Don't tear down a run that's already going.
        if (isRunning && workerThread != null && workerThread.isAlive()) {
            Log.i(TAG, "onStartCommand: a run is already in progress, ignoring");
            return START_NOT_STICKY;
        }
        // Idle: clear any stale state before starting.
        isRunning = false;
        running   = false;

        // A null intent, or one without a base URL, ends the service without starting a run.
        baseUrl = intent != null ? intent.getStringExtra(EXTRA_BASE_URL) : null;
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, "onStartCommand: no baseUrl — stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Strip any trailing slash so URL building stays consistent.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);

        try {
            startForegroundSafe(buildNotification("Preparing…", 0, true));
        } catch (Exception fgErr) {
            Log.e(TAG, "startForeground failed: " + fgErr, fgErr);
            stopSelf();
            return START_NOT_STICKY;
        }

        isRunning = true;
        running   = true;

        DownloadProgress.active = true;
        DownloadProgress.status = "starting";

        Log.i(TAG, "onStartCommand: starting download from " + baseUrl);

        // Partial wake-lock so the CPU stays awake for the whole download.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MilaVia::AssetDL");
            // Acquire with no timeout: the wake-lock is released explicitly in stopEverything().
            try { wakeLock.acquire(); } catch (Exception ignored) {}
        }

        clientDir = new File(getFilesDir(), "client");
        indexFile = new File(clientDir, ".download-index");

        // Published before the thread starts. recordExternalDone() still writes to the file
        // directly until indexWriter has been opened in run().
        current = this;
        workerThread = new Thread(this::run, "asset-dl");
        workerThread.start();
        return START_NOT_STICKY;
    }

    // ===================================================================
    // Main download loop
    // ===================================================================
    private void run() {
        try {
            clientDir.mkdirs();
            DownloadProgress.status = "Reading index\u2026";
            loadIndex();

            DownloadProgress.status = "Fetching manifest\u2026";
            JSONArray files = fetchManifest();
            // fetchManifest() returns null on a non-200 response or any exception, and also when
            // the JSON has no "files" array.
            if (files == null) { finish("Manifest unavailable"); return; }

            DownloadProgress.status = "Preparing file list\u2026";

            // ---- Plan the work: data/ first, system/ second, everything else
            //      last. Pull each file's byte size, the server's "raw" flag and
            //      version out of the manifest once. ----
            List<String>  paths   = new ArrayList<>();
            List<Long>    sizes   = new ArrayList<>();
            List<Boolean> isRaw   = new ArrayList<>();
            List<Long>    vers    = new ArrayList<>();   // manifest version per file
            buildWorkList(files, paths, sizes, isRaw, vers);

            total = paths.size();

            // ---- Pre-scan the shared index once before the workers start: decide
            //      which indexed files are already current (see isCurrent()). An
            //      indexed file that is not current is deleted so it is re-fetched. ----
            DownloadProgress.status = "Checking for updated files\u2026";
            boolean[] alreadyDone = new boolean[total];
            int staleServerUpdates = 0;
            for (int i = 0; i < total; i++) {
                // totalBytes includes files already on disk, and doneBytes counts them too, so the
                // byte figures cover the whole client.
                totalBytes += sizes.get(i);
                String p = paths.get(i);
                long   v = vers.get(i);
                Long   iv = index.get(p);
                // isCurrent() only succeeds with a differing version when the manifest gives none
                // or the index entry is UNKNOWN_VERSION. So the put below in practice upgrades
                // unknown (-1) entries to the manifest version.
                if (iv != null && isCurrent(p, sizes.get(i), v, iv)) {
                    alreadyDone[i] = true;
                    // Store the manifest version for entries that carried another one,
                    // so the next pre-scan matches by version; rewriteIndex() persists it.
                    if (v > 0 && iv != v) index.put(p, v);
                    doneCount.incrementAndGet();
                    doneBytes.addAndGet(sizes.get(i)); // already on disk
                } else if (iv != null) {
                    // Indexed but stale: drop the entry and the file so it is downloaded again.
                    index.remove(p);
                    // The file is deleted as well as the entry. Otherwise the workers' on-disk
                    // shortcut could accept the stale copy when its size matches and its mtime
                    // passes the version check.
                    new File(clientDir, p).delete();
                    staleServerUpdates++;
                }
            }
            if (staleServerUpdates > 0) {
                Log.i(TAG, "Updated on server: " + staleServerUpdates + " file(s) will be downloaded again");
            }
            // Persist the cleaned-up index in one pass.
            rewriteIndex();

            DownloadProgress.total      = total;
            DownloadProgress.totalBytes = totalBytes;

            DownloadProgress.status = "Downloading";
            Log.i(TAG, "Work list ready: " + total + " files, " + gb(totalBytes) + " total");
            pushProgress(true);

            // The append-only writer has to be opened before the workers
            // start (each finished/already-on-disk file calls markDone()).
            indexWriter = new BufferedWriter(new FileWriter(indexFile, true));

            // ----------------------------------------------------------------
            // Download across a small pool: every file gets its own connection
            // and the worker threads take files from the shared list in order,
            // so one slow stream doesn't hold up the rest. Data still goes first
            // because the work list is data/-first.
            // ----------------------------------------------------------------
            final int   POOL          = 6;

            final AtomicInteger next   = new AtomicInteger(0);

            pool = Executors.newFixedThreadPool(POOL);
            List<Future<?>> fs = new ArrayList<>();
            for (int w = 0; w < POOL; w++) {
                final int workerId = w;
                fs.add(pool.submit(() -> {
                    // Background priority so the UI and the game get the CPU first.
                    try { android.os.Process.setThreadPriority(
                            android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception ignored) {}
                    Log.i(TAG, "worker w" + workerId + " started");
                    while (running) {
                        // While paused, start no new files.
                        if (paused) {
                            // shutdownNow() in stopEverything() interrupts sleeping workers;
                            // breaking here ends the worker.
                            try { Thread.sleep(250L); } catch (InterruptedException ignored) { break; }
                            continue;
                        }
                        // Under heavy throttling only worker 0 keeps downloading; the others wait
                        // while files are left, so the run still ends.
                        if (workerId > 0 && throttleMs > EXTRA_WORKER_THROTTLE_CEILING_MS
                                && next.get() < paths.size()) {
                            try { Thread.sleep(250L); } catch (InterruptedException ignored) { break; }
                            continue;
                        }
                        // Each index is handed out exactly once, in list order. A worker parked by
                        // pause or throttle takes none, so the data/ files still start first.
                        int idx = next.getAndIncrement();
                        if (idx >= paths.size()) break;

                        String  p    = paths.get(idx);
                        long    size = sizes.get(idx);
                        long    ver  = vers.get(idx);
                        // Pre-scanned files are skipped without the throttle sleep.
                        if (alreadyDone[idx]) { // already complete and current — already counted in the pre-scan
                            continue;
                        }

                        // Same checks as isCurrent(), but without an index entry. The manifest
                        // version is read as seconds and compared with lastModified() in
                        // milliseconds: with ver=1_000, the file must have been modified at or
                        // after 1_000_000 ms.
                        File dest = new File(clientDir, p);
                        // ---- Is the file already on disk with the expected logical
                        // (uncompressed) size and not older than the manifest version?
                        // Then it costs no network traffic. ----
                        if (size > 0 && dest.isFile()
                                && GzStore.logicalSize(dest, size) == size
                                && (ver <= 0 || dest.lastModified() >= ver * 1000L)) {
                            markDone(p, ver);
                            doneCount.incrementAndGet();
                            doneBytes.addAndGet(size);
                            maybeNotify();
                            continue;
                        }

                        long t0 = System.currentTimeMillis();
                        // Failed files are counted as processed too, so progress can reach 100%.
                        // Because they are not passed to markDone(), the next run retries them.
                        boolean ok = downloadOne(p, isRaw.get(idx), ver, size);
                        long dt = System.currentTimeMillis() - t0;
                        if (ok) {
                            markDone(p, ver);
                            Log.i(TAG, "w" + workerId + " ✓ done  [" + idx + "] " + p + " in " + dt + "ms");
                        } else {
                            Log.w(TAG, "w" + workerId + " ✗ FAIL  [" + idx + "] " + p + " after " + dt + "ms");
                        }
                        doneCount.incrementAndGet();
                        doneBytes.addAndGet(size);
                        maybeNotify();

                        // Throttle BETWEEN files (never mid-file).
                        try { Thread.sleep(throttleMs); } catch (InterruptedException ie) { break; }
                    }
                }));
            }
            // Waits for every worker; a worker's exception is discarded rather than ending the
            // run.
            for (Future<?> f : fs) {
                try { f.get(); } catch (Exception ignored) {}
            }

            // Makes every markDone() line durable before the compaction sweep, which can take a
            // long time.
            flushIndex();

            // ---- Compaction sweep: once every worker has finished, compress
            //      compressible files of this run in place, one at a time. ----
            if (running && GzStore.enabled) {
                compactExisting(paths);
            }
            // running is false here if stopEverything() ran meanwhile, e.g. from onDestroy().
            finish(running ? "complete" : "stopped");
        } catch (Exception e) {
            finish("error: " + e.getMessage());
        }
    }

    /** Sequential, throttled in-place compression of every compressible file in this run. */
    private void compactExisting(List<String> paths) {
        // Same background priority the download workers use.
        try { android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND); } catch (Exception ignored) {}
        int total = paths.size();
        int converted = 0, scanned = 0;
        long savedBytes = 0;
        for (String p : paths) {
            if (!running) break;
            // Honor pause the same way the worker loop does.
            while (running && paused) {
                try { Thread.sleep(500L); }
                catch (InterruptedException ie) { return; }
            }
            scanned++;
            if (!GzStore.isCompressible(p)) continue;
            long saved = GzStore.compressInPlace(new File(clientDir, p));
            // Short pause after each compressed file while throttled.
            if (saved > 0 && throttleMs > EXTRA_WORKER_THROTTLE_CEILING_MS) {
                try { Thread.sleep(40L); }
                catch (InterruptedException ie) { return; }
            }
            if (saved > 0) {
                savedBytes += saved; converted++;
            }
            // Report sweep progress every 256 scanned files.
            if ((scanned & 0xFF) == 0) {
                DownloadProgress.status =
                        "Downloading (saving space " + (scanned * 100 / total) + "%, "
                                + gb(savedBytes) + " freed)";
                pushProgress(false);
            }
        }
        if (converted > 0) {
            Log.i(TAG, "Compacted " + converted + " cached files, freed " + gb(savedBytes));
        }
    }

    /**
     * Build a priority-ordered work list from the manifest.
     *
     * Paths starting with an {@code EXCLUDE} prefix are skipped. Everything else is
     * ordered data/ -> system/ -> other, keeping manifest order within a tier, and
     * appended to the caller's {@code paths/sizes/isRaw/vers} lists so callers can
     * index them in parallel.
     *
     * The version recorded per path comes from the manifest's {@code m} field
     * (0 if absent).
     */
    private void buildWorkList(JSONArray files, List<String> paths, List<Long> sizes,
                               List<Boolean> isRaw, List<Long> vers) {
        List<String>  dPath = new ArrayList<>(), sPath = new ArrayList<>(), oPath = new ArrayList<>();
        List<Long>    dSize = new ArrayList<>(), sSize = new ArrayList<>(), oSize = new ArrayList<>();
        List<Boolean> dRaw  = new ArrayList<>(), sRaw  = new ArrayList<>(), oRaw  = new ArrayList<>();
        List<Long>    dVer  = new ArrayList<>(), sVer  = new ArrayList<>(), oVer  = new ArrayList<>();

        for (int i = 0; i < files.length(); i++) {
            JSONObject o = files.optJSONObject(i);
            if (o == null) continue;
            String p = o.optString("path", "");
            if (p.isEmpty()) continue;
            // Every entry has to resolve to a file inside clientDir.
            if (!isUnderClientDir(p)) {
                Log.w(TAG, "Skipping manifest entry outside the client folder: " + p);
                continue;
            }

            // Skip excluded prefixes.
            String pl = p.toLowerCase(Locale.US);
            boolean excluded = false;
            for (String e : EXCLUDE) {
                if (pl.startsWith(e)) { excluded = true; break; }
            }
            if (excluded) continue;

            long   size = o.optLong("size", 0);
            boolean raw = "raw".equals(o.optString("enc", ""));
            // 0 means no version: no "?v=" query, and the version checks are skipped.
            long   ver  = o.optLong("m", 0); // manifest version, 0 when absent
            if (pl.startsWith("/data/")) {
                dPath.add(p); dSize.add(size); dRaw.add(raw); dVer.add(ver);
            } else if (!pl.startsWith("/system")) {   // everything outside data/ and system
                oPath.add(p); oSize.add(size); oRaw.add(raw); oVer.add(ver);
            } else {
                sPath.add(p); sSize.add(size); sRaw.add(raw); sVer.add(ver);
            }
        }

        paths.addAll(dPath); sizes.addAll(dSize); isRaw.addAll(dRaw); vers.addAll(dVer);
        paths.addAll(sPath); sizes.addAll(sSize); isRaw.addAll(sRaw); vers.addAll(sVer);
        paths.addAll(oPath); sizes.addAll(oSize); isRaw.addAll(oRaw); vers.addAll(oVer);
    }

    /** True if relPath, resolved against clientDir, names a file inside clientDir. */
    private boolean isUnderClientDir(String relPath) {
        try {
            String base = clientDir.getCanonicalPath();
            String target = new File(clientDir, relPath).getCanonicalPath();
            // The separator is appended so that a sibling such as ".../client2/x" is not mistaken
            // for ".../client/x". clientDir itself, e.g. a path of "/" or "..", is also rejected.
            return target.startsWith(base + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    // ===================================================================
    // Fetch the asset manifest.
    //
    // Besides the connect/read timeouts, a watchdog interrupts this thread after
    // MANIFEST_TOTAL_TIMEOUT so a server that never finishes answering can't
    // block the run.
    //
    // Returns the "files" array, or null on any failure (the caller then
    // finishes with "Manifest unavailable").
    // ===================================================================
    private JSONArray fetchManifest() {
        final Thread callingThread = Thread.currentThread();
        ExecutorService watchdog = Executors.newSingleThreadExecutor();
        Future<?> watchdogTask = watchdog.submit(() -> {
            try {
                Thread.sleep(MANIFEST_TOTAL_TIMEOUT);
                Log.e(TAG, "Manifest fetch watchdog fired — interrupting");
                callingThread.interrupt();
            } catch (InterruptedException ignored) {
                // normal: the fetch finished first and cancelled us
            }
        });

        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + "/asset-manifest.json");
            Log.i(TAG, "Fetching manifest: " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Because the header is set explicitly, the body is decompressed by hand below, based
            // on Content-Encoding.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            int code = conn.getResponseCode();
            if (code != 200) {
                Log.e(TAG, "Manifest HTTP " + code + " from " + url);
                DownloadProgress.status = "Manifest HTTP " + code;
                return null;
            }

            // Decompress only when the server reports gzip Content-Encoding.
            InputStream source = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            boolean gzipped = "gzip".equalsIgnoreCase(contentEncoding);
            InputStream stream = gzipped ? new GZIPInputStream(source) : source;

            StringBuilder raw = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) != -1) {
                raw.append(buf, 0, n);
            }
            reader.close();

            JSONObject json = new JSONObject(raw.toString());
            JSONArray files = json.optJSONArray("files");
            Log.i(TAG, "Manifest OK — " + (files != null ? files.length() : 0) + " files");
            return files;
        } catch (Exception e) {
            Log.e(TAG, "Manifest fetch failed: " + e, e);
            DownloadProgress.status = "Manifest error: " + e.getClass().getSimpleName();
            return null;
        } finally {
            // cancel(true) interrupts the watchdog's sleep, so it cannot interrupt this thread
            // after the method has returned.
            watchdogTask.cancel(true);
            watchdog.shutdown(); // its thread ends with the run's manifest fetch
            // A watchdog interrupt that arrives after the fetch has finished would otherwise stay
            // pending on the run thread. A later blocking call there, such as f.get() on a worker
            // future, would then throw at once instead of waiting.
            Thread.interrupted(); // clear a watchdog interrupt that may have landed
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ===================================================================
    // HTTP download for a single path from the manifest
    //
    // @param expectedSize  manifest size in bytes; if >0, the downloaded byte
    //                      count is verified against this. A mismatch is treated
    //                      as FAILED and discarded — so a partial file is never
    //                      marked done in the index.
    //
    // Manifest paths can contain spaces/non-ASCII characters, so every path
    // segment is percent-encoded (see encodePath()).
    // ===================================================================
    private boolean downloadOne(String relPath, boolean isRaw, long buildVer, long expectedSize) {
        HttpURLConnection conn = null;
        File tmp = null;
        OutputStream fos = null;
        try {
            // The version is appended as a query parameter when known.
            String cacheBust = buildVer > 0 ? "?v=" + buildVer : "";
            String reqUrl = baseUrl + encodePath(relPath, isRaw) + cacheBust;
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "  HTTP " + code + " for " + url);
                return false;
            }

            // Prepare output file
            File dest = new File(clientDir, relPath);
            File parent = dest.getParentFile();
            if (parent != null) parent.mkdirs();

            // Data goes to "<dest>.part" and is renamed into place only after the size check. dest
            // is never a half-written file.
            tmp = new File(dest.getAbsolutePath() + ".part");
            InputStream in = conn.getInputStream();
            fos = (GzStore.enabled && GzStore.isCompressible(relPath))
                    ? GzStore.wrap(new FileOutputStream(tmp))   // new files land compressed
                    : new FileOutputStream(tmp);
            byte[] bb = new byte[16 * 1024];
            int n;
            long bytes = 0;
            while ((n = in.read(bb)) != -1) {
                // Once running is false, throw the partial file away and bail.
                if (!running) {
                    fos.close(); in.close(); tmp.delete();
                    Log.w(TAG, "  aborted mid-write (running=false): " + relPath);
                    return false;
                }
                fos.write(bb, 0, n);
                bytes += n;
            }
            fos.flush(); fos.close(); in.close();
            // Verify completeness. If the transfer ended early (fewer bytes than
            // the manifest promised) discard the file and report failure so it is
            // not written to the index. expectedSize<=0 means "size unknown".
            if (expectedSize > 0 && bytes != expectedSize) {
                Log.w(TAG, "  incomplete download: " + relPath + " (" + bytes + "/" + expectedSize + "B)");
                tmp.delete();
                return false; // caller treats this as a failed file
            }
            // Commit the .part file with a rename; a failed rename is a failed download.
            if (dest.exists()) dest.delete();
            boolean moved = tmp.renameTo(dest);
            if (!moved) {
                Log.w(TAG, "  rename failed: " + tmp + " -> " + dest);
                return false;
            }
            Log.d(TAG, "  wrote " + bytes + "B -> " + dest.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.w(TAG, "  exception downloading " + relPath + ": " + e.getClass().getSimpleName() + " " + e.getMessage());
            // A read timeout or a dropped connection mid-stream closes and drops the partial file.
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            if (tmp != null) tmp.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Build the request path: every segment is percent-encoded, with ISO-8859-1
     * for raw entries and UTF-8 otherwise; '+' is written as %20. */
    private static String encodePath(String relPath, boolean isRaw) {
        // Raw entries are encoded byte-for-byte as ISO-8859-1. For example, 'é' is sent as %E9
        // rather than the UTF-8 %C3%A9.
        String charset = isRaw ? "ISO-8859-1" : "UTF-8";
        String[] segs = relPath.split("/");
        StringBuilder sb = new StringBuilder();
        for (String s : segs) {
            if (s.isEmpty()) { sb.append('/'); continue; }
            try {
                // URLEncoder does form encoding, so a space becomes "+"; it is swapped for %20 for
                // use in a path. A literal '+' in a name is already %2B at this point, so it is
                // unaffected.
                sb.append('/').append(URLEncoder.encode(s, charset).replace("+", "%20"));
            } catch (Exception e) {
                sb.append('/').append(s);
            }
        }
        String r = sb.toString();
        // A leading "/" splits into an empty first segment, which produces a doubled slash.
        // Example: "/data/a b.txt" becomes "//data/a%20b.txt", then "/data/a%20b.txt".
        return r.startsWith("//") ? r.substring(1) : r;
    }

    // ===================================================================
    // Index file: one line per completed path, "<path>\t<version>". markDone()
    // appends it from every worker thread; flushIndex() makes it durable at
    // progress cadence. Lines without a tab parse as UNKNOWN_VERSION (-1).
    // ===================================================================
    private void loadIndex() {
        if (!indexFile.exists()) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // lastIndexOf keeps any tab inside the path as part of the key. Later lines
                // overwrite earlier ones, so for a path appended several times the last line wins.
                int tab = line.lastIndexOf('\t');
                if (tab > 0) {
                    long v = UNKNOWN_VERSION; // unparsable version
                    try { v = Long.parseLong(line.substring(tab + 1)); } catch (Exception ignored) {}
                    index.put(line.substring(0, tab), v);
                } else {
                    index.put(line, UNKNOWN_VERSION);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A file is current only if it exists with the expected logical size and
     * either the manifest gives no version, the index version equals the
     * manifest's, or the index version is unknown and the file was modified at
     * or after the manifest version time. Any other index version means the
     * server has a newer file.
     */
    private boolean isCurrent(String relPath, long expectedSize, long manifestVer, long indexVer) {
        File local = new File(clientDir, relPath);
        if (!local.isFile()) return false;
        if (expectedSize > 0 && GzStore.logicalSize(local, expectedSize) != expectedSize) return false;
        // With no manifest version, any existing file of the right size counts as current,
        // whatever the index says.
        if (manifestVer <= 0) return true;                     // manifest gave no version
        if (indexVer == manifestVer) return true;
        // Unknown index version: accept the file if it is not older than the manifest version.
        if (indexVer == UNKNOWN_VERSION) {
            return local.lastModified() >= manifestVer * 1000L;
        }
        return false;                                          // known version, changed on the server
    }

    /** Rewrite the index from the current {@code index} map via a temp file. */
    private void rewriteIndex() {
        File tmp = new File(clientDir, ".download-index.tmp");
        try (Writer w = new BufferedWriter(new FileWriter(tmp, false))) {
            for (Map.Entry<String, Long> e : index.entrySet()) {
                w.write(e.getKey());
                w.write('\t');
                w.write(Long.toString(e.getValue()));
                w.write('\n');
            }
        } catch (Exception e) { tmp.delete(); return; }
        if (!tmp.renameTo(indexFile)) {
            // noinspection ResultOfMethodCallIgnored
            indexFile.delete();
            // noinspection ResultOfMethodCallIgnored
            tmp.renameTo(indexFile);
        }
    }

    /**
     * Mark a single file complete: update the in-memory index and append one
     * line to the on-disk index if the writer is open. Shared by every pooled
     * worker, so the write is synchronized on the service instance.
     */
    private void markDone(String relPath, long version) {
        index.put(relPath, version);
        // The map is concurrent, so the put needs no lock. The lock keeps the four writes of one
        // line from interleaving with another worker's line, and from racing with close() in
        // stopEverything().
        synchronized (this) {
            // A null writer means it is not yet open or already closed. The entry then lives only
            // in memory until the next rewriteIndex().
            if (indexWriter == null) return;
            try {
                indexWriter.write(relPath);
                indexWriter.write('\t');
                indexWriter.write(Long.toString(version));
                indexWriter.write('\n');
            } catch (Exception ignored) {}
        }
    }

    /** Flush the index writer, if open. */
    private void flushIndex() {
        synchronized (this) {
            if (indexWriter != null) {
                try { indexWriter.flush(); } catch (Exception ignored) {}
            }
        }
    }

    // ===================================================================
    // Progress & notification plumbing
    // ===================================================================
    private void maybeNotify() {
        long now = System.currentTimeMillis();
        // Called after every file from all pool threads: update at most once a second.
        if (now - lastNotify < 1000L) return;
        lastNotify = now;
        // Flush the index first so a crash only loses about a second of progress.
        flushIndex();
        // Progress values update every second; the notification itself only
        // every NOTIFY_INTERVAL_MS.
        boolean post = (now - lastNotifyPost) >= NOTIFY_INTERVAL_MS;
        if (post) lastNotifyPost = now;
        pushProgress(post);
    }

    /**
     * Push current progress to DownloadProgress and, if postNotification, update
     * the notification.
     */
    private void pushProgress(boolean postNotification) {
        int doneN = doneCount.get();
        long doneBytesN = doneBytes.get();

        // Percentage by file count
        int percent = total > 0 ? (int) ((doneN * 100L) / total) : 0;

        // Bytes remaining, clamped so it never goes negative.
        long pendingLogical = Math.max(0, totalBytes - doneBytesN);

        DownloadProgress.active     = running;
        DownloadProgress.percent    = percent;
        DownloadProgress.current    = doneN;
        DownloadProgress.total      = total;
        DownloadProgress.pendingBytes = pendingLogical;
        DownloadProgress.totalBytes = totalBytes;

        if (postNotification && nm != null) {
            // The displayed byte total is capped at TOTAL_CAP, and the done bytes at that total.
            long displayTotal = Math.min(totalBytes, TOTAL_CAP);
            long displayDone  = Math.min(doneBytesN, displayTotal);
            String text = mb(displayDone) + " / " + gb(displayTotal) + " · " + doneN + "/" + total + " (" + percent + "%)";
            nm.notify(NOTIF_ID, buildNotification(text, percent, false));
        }
    }

    private void finish(String statusText) {
        Log.i(TAG, "finish: " + statusText);
        DownloadProgress.active = false;
        if ("complete".equals(statusText))
            DownloadProgress.status = "complete";
        stopEverything(true);
    }

    private ExecutorService pool;

    private void stopEverything(boolean cancelNotification) {
        running = false;
        isRunning = false;
        if (current == this) current = null;
        if (pool != null) { try { pool.shutdownNow(); } catch (Exception ignored) {} }
        synchronized (this) {
            // Closed and nulled under the same lock markDone() uses, so no worker writes to a
            // closed writer.
            if (indexWriter != null) { try { indexWriter.flush(); indexWriter.close(); } catch (Exception ignored) {} indexWriter = null; }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
        // finish() removes the notification; onDestroy() and onTimeout() detach it instead.
        int stopFlags = cancelNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE
                : ServiceCompat.STOP_FOREGROUND_DETACH;
        try { ServiceCompat.stopForeground(this, stopFlags); } catch (Exception ignored) {}
        stopSelf();
    }

    // ===================================================================
    // Foreground service / notification plumbing
    // ===================================================================
    private void startForegroundSafe(Notification n) {
        // The dataSync type is passed only from Q; on older releases the type argument is 0.
        ServiceCompat.startForeground(this, NOTIF_ID, n,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
    }

    private Notification buildNotification(String msg, int percent, boolean indeterminate) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Downloading resources for MilaVia")
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, percent, indeterminate)
                .setContentIntent(returnIntent());
        return b.build();
    }

    /** Tapping the notification brings the app's launch activity (or MainActivity) to the front. */
    private PendingIntent returnIntent() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases.
        // FLAG_UPDATE_CURRENT refreshes an existing intent with request code 1.
        return PendingIntent.getActivity(this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannel() {
        // Notification channels exist only from Android O; older releases use the builder
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "Asset Downloads", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private static String mb(long b) { return String.format(Locale.US, "%.0f MB", b / (1024.0 * 1024.0)); }
    private static String gb(long b) { return String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024.0 * 1024.0)); }

    // Foreground-service time limit reached: release locks and the index handle and stop.
    @Override public void onTimeout(int startId) { stopEverything(false); }
    /**
     * This overload forwards to the one-argument form, so both timeout callbacks stop the same
     * way.
     */
    @Override public void onTimeout(int startId, int fgsType) { onTimeout(startId); }
    @Override public void onDestroy() { stopEverything(false); super.onDestroy(); }

    @Override public IBinder onBind(Intent intent) { return null; }
}
