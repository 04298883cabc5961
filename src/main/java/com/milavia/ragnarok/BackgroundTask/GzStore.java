package com.milavia.ragnarok.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * "Space saver" — gzip-compress downloaded assets ON DISK, in place.
 *
 * Magic-byte detection makes every step idempotent: once a file is gzip, it is skipped.
 * Files with no real savings are left as-is.
 */
public final class GzStore {

    private GzStore() {}

    /** Runtime toggle. OFF by default. */
    public static volatile boolean enabled = false;

    // Compressible file types (the WHITELIST). Everything else is skipped.
    private static final String[] EXTS = {
            ".bmp", ".gnd", ".gat", ".act", ".spr", ".tga",   // map/model/texture data
            ".rsw", ".rsm", ".rsm2",                          // world/model
            ".str", ".imf",                                   // effects/motions
            ".lub", ".lua", ".txt", ".xml"                    // scripts/tables
    };

    /** True if this file type is worth compressing (by extension). */
    public static boolean isCompressible(String name) {
        // Locale.US avoids locale-specific case mapping, such as the Turkish dotless i.
        String n = name.toLowerCase(Locale.US);
        for (String e : EXTS) if (n.endsWith(e)) return true;
        return false;
    }

    /** True if the file already starts with the gzip magic (1F 8B). */
    public static boolean isGzip(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // A file of 0 or 1 bytes reads -1 and counts as not gzip. An unreadable file also
            // returns false.
            return in.read() == 0x1F && in.read() == 0x8B;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uncompressed size of a gz file: its 4-byte ISIZE trailer. Returns the file length when it
     * equals the expected size, is too short or isn't gzip; -1 on error.
     */
    public static long logicalSize(File f, long expectedSize) {
        long length = f.length();
        // 18 bytes is the smallest possible gzip file: a 10-byte header plus an 8-byte trailer.
        if (length == expectedSize || length < 18) return length;
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            if (r.read() != 0x1F || r.read() != 0x8B) return length;
            r.seek(length - 4);
            // ISIZE is little-endian and holds the size modulo 2^32, so inputs of 4 GiB or more
            // report a wrapped value. Reading into longs keeps b3 << 24 from going negative.
            long b0 = r.read(), b1 = r.read(), b2 = r.read(), b3 = r.read();
            return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Stream sink: gzip at the default compression level on the way to disk. */
    public static OutputStream wrap(OutputStream os) throws IOException {
        // The level can only be set on GZIPOutputStream's protected Deflater, hence the
        // initializer block.
        return new GZIPOutputStream(os, 65536) {
            { def.setLevel(Deflater.DEFAULT_COMPRESSION); }
        };
    }

    /**
     * Gzip a file IN PLACE (temp file → rename). Returns bytes saved (0 if skipped or not
     * worth it). Already-gzip and below-minimum files are left untouched.
     */
    public static long compressInPlace(File f) {
        if (!f.isFile() || isGzip(f)) return 0;
        long before = f.length();
        // Below 512 bytes the 18 bytes of gzip overhead leave little to save.
        if (before < 512) return 0;
        long mtime = f.lastModified();
        File tmp = new File(f.getAbsolutePath() + ".gzpart");
        try {
            // Closing the streams here writes the gzip trailer, so tmp.length() is only accurate
            // after this block.
            try (InputStream in = new BufferedInputStream(new FileInputStream(f), 65536);
                 OutputStream os = wrap(new FileOutputStream(tmp))) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            }
            long after = tmp.length();
            // The original file is untouched until the rename, so every failure path leaves it as
            // it was.
            if (after >= before) { tmp.delete(); return 0; }   // skip: no real savings
            if (!tmp.renameTo(f)) { tmp.delete(); return 0; }  // rename fail → keep original
            // Restores the original modification time, which the renamed temp file would otherwise
            // replace.
            if (mtime > 0) f.setLastModified(mtime);
            return before - after;
        } catch (Exception e) { tmp.delete(); return 0; }  // keep the original untouched
    }
}
