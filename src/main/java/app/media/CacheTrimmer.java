/*
 * Caps a cache directory at a fixed number of entries and maps keys to file paths inside it. trim
 * scans the directory, counts the first maxCount entries of type 8 that the scan reports, and
 * deletes each later one.
 */
package app.media;

import android.content.Context;
import android.os.Process;

import com.obrilor.util.FileUtils;

import java.io.File;

public class CacheTrimmer implements DiskCache, FileUtils.ScanCallback {
    public final File cacheDir;
    public final int maxCount;
    public int count;

    public CacheTrimmer(Context context, String appId, int maxCount) {
        this.maxCount = maxCount;
        cacheDir = FileUtils.getCacheDir(context, appId);
    }

    public void trim() {
        int priority = Process.getThreadPriority(Process.myTid());
        try {
            // Raised for the scan and restored in finally, even if scanning throws.
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            count = 0;
            FileUtils.scanFiles(cacheDir.getPath(), this, 3, null);
        } finally {
            Process.setThreadPriority(priority);
        }
    }

    @Override
    public int onScanFile(String file, int type, Object extra) {
        // Entries with other type codes are left alone. Each trim resets count, so the limit
        // applies per scan.
        if (type == 8) {
            if (count < maxCount) {
                count++;
            } else {
                FileUtils.deleteFiles(file, false);
            }
        }
        return 0;
    }

    public File fileFor(String key) {
        // Files are bucketed by the first character of the key.
        StringBuilder path = new StringBuilder(key.length() + 3);
        // Capacity covers the key plus two slashes and one bucket character; e.g. "abc" gives
        // cacheDir/a/abc. An empty key makes charAt(0) throw.
        path.append('/').append(key.charAt(0)).append('/').append(key);
        return new File(cacheDir, path.toString());
    }

    public File commit(String key, File cache) {
        return null;
    }
}
