/*
 * One shared, atomically replaceable slot for a Paint.FontMetrics, empty until set.
 */
package app.media;

import android.graphics.Paint;

import java.util.concurrent.atomic.AtomicReference;

public final class FontMetricsCache extends AtomicReference<Paint.FontMetrics> {
    public static final FontMetricsCache instance = new FontMetricsCache();
}
