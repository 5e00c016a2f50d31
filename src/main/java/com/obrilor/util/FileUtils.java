/*
 * Static file-system helpers built on java.io.File, with no shared state. Tree walks list a
 * directory and recurse into subdirectories, either to collect entries for a callback or to delete
 * or sum sizes. The byte copy routine also serves moveFile when a rename fails. Most failures end
 * up in return values or are ignored rather than thrown.
 */
package com.obrilor.util;

import android.content.Context;

import app.media.Cancellable;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FileUtils {

    /**
     * type is 4 for a directory and 8 for a regular file; a non-zero return stops the scan.
     */
    public interface ScanCallback {
        int onScanFile(String path, int type, Object extra);
    }

    private FileUtils() {
    }

    /**
     * flags: 1 = recurse into subdirectories, 2 = newest first. Returns the callback's non-zero
     * result that stopped the scan, or 0.
     */
    public static int scanFiles(String dir, ScanCallback callback, int flags, Object extra) {
        // Each entry is {path, 4 or 8, lastModified}. The whole tree is collected before the first
        // callback, so sorting covers every level and the callback sees a fixed snapshot.
        List<Object[]> entries = new ArrayList<>();
        collect(new File(dir), (flags & 1) != 0, entries);
        if ((flags & 2) != 0) {
            // Sorts by modification time, newest first; for example, times 100, 300 and 200 are
            // visited as 300, 200, 100.
            Collections.sort(entries, (a, b) -> Long.compare((Long) b[2], (Long) a[2]));
        }
        for (Object[] entry : entries) {
            int result = callback.onScanFile((String) entry[0], (Integer) entry[1], extra);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static void collect(File dir, boolean recursive, List<Object[]> entries) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing, unreadable or non-directory path, so such a dir adds
        // no entries.
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean isDir = file.isDirectory();
            // A directory is added before its contents, so an unsorted scan visits each parent
            // ahead of its children.
            entries.add(new Object[]{file.getPath(), isDir ? 4 : 8, file.lastModified()});
            if (isDir && recursive) {
                collect(file, true, entries);
            }
        }
    }

    /**
     * Deletes a file, or everything under a directory; the directory itself only when deleteRoot.
     */
    public static void deleteFiles(String path, boolean deleteRoot) {
        File file = new File(path);
        // children is null for a plain file or a missing path, so only the final delete applies to
        // it.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child.getPath(), true);
            }
        }
        // A plain file is always deleted. A directory's contents are always removed, but the
        // directory itself stays unless deleteRoot is set.
        if (deleteRoot || !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * Creates the directories of path after dropping its last skip components (1 = the parent of
     * a file path).
     */
    public static boolean mkdirs(String path, int skip) {
        File dir = new File(path);
        // For example, a/b/c.txt with skip 1 creates a/b. Running out of parents leaves dir null,
        // which counts as success.
        for (int i = 0; i < skip && dir != null; i++) {
            dir = dir.getParentFile();
        }
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        return dir == null || dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Copies until EOF or until cancellable is cancelled; closes nothing.
     */
    public static long copy(InputStream in, OutputStream out, Cancellable cancellable, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        long total = 0;
        int count;
        // Cancellation is checked before each read, so it takes effect at the next buffer
        // boundary, and total counts only the bytes written.
        while ((cancellable == null || !cancellable.isCancelled()) && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    public static File getCacheDir(Context context, String name) {
        // getExternalCacheDir gives null when external storage is unavailable, and the internal
        // cache directory is used instead.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return makeDir(dir, name);
    }

    public static File getStorageDir(Context context, String name) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return makeDir(dir, name);
    }

    private static File makeDir(File dir, String name) {
        if (name != null) {
            dir = new File(dir, name);
        }
        // The result of mkdirs is ignored, so the returned directory may not exist.
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns 0 on success, -1 on failure.
     */
    public static int moveFile(String from, String to) {
        File src = new File(from);
        // A rename can fail, for example across file systems; then the bytes are copied and the
        // source is deleted.
        if (src.renameTo(new File(to))) {
            return 0;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(to)) {
            copy(in, out, null, null);
        } catch (IOException e) {
            // A failed copy removes the partial target and leaves the source in place.
            new File(to).delete();
            return -1;
        }
        src.delete();
        return 0;
    }

    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getDirectorySize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * For example 512 gives "512B", 1536 gives "1.5K" and 3 MiB gives "3M".
     */
    public static String formatSize(long size) {
        // Values under 1024, including negative ones, are printed as plain bytes.
        if (size < 1024) {
            return size + "B";
        }
        String units = "KMGTPE";
        double value = size;
        int unit = -1;
        // The test uses rounded tenths, so a value that would print as 1024 moves up a unit. For
        // example, 1536 gives 15360 tenths, is divided once to 1.5 and becomes "1.5K". 1048575
        // rounds to 10240 tenths at K, so it is divided again and prints "1M".
        while (Math.round(value * 10) >= 10240 && unit < units.length() - 1) {
            value /= 1024;
            unit++;
        }
        long tenths = Math.round(value * 10);
        return (tenths % 10 == 0 ? String.valueOf(tenths / 10) : tenths / 10 + "." + tenths % 10) + units.charAt(unit);
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    /**
     * Every exception from close is swallowed, and a null argument does nothing.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
