/*
 * LRU cache whose entry size is the bitmap's allocation byte count, so the maxBytes limit bounds
 * pixel memory rather than the entry count.
 */
package app.media;

import android.graphics.Bitmap;
import android.support.v4.graphics.BitmapCompat;

public class BitmapLruCache<K> extends SizedLruCache {
    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    public int sizeOf(Object key, Object value) {
        return BitmapCompat.getAllocationByteCount((Bitmap) value);
    }
}
