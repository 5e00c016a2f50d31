/*
 * LRU cache that bounds the total of per-entry sizes reported by sizeOf, not the number of
 * entries. currentSize is kept equal to the sum of sizeOf over the stored entries: putInternal
 * adds the new size and subtracts that of any replaced value, and clear resets it. trimToSize
 * evicts one entry per locked step, taking the first entry the map iterates, until the total fits.
 * It calls entryRemoved for each evicted entry outside the lock.
 */
package app.media;

import java.util.Map;

public class SizedLruCache<K, V> extends LruCache<K, V> {
    public int currentSize;

    public SizedLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void trimToSize(final int maxSize) {
        Map.Entry<K, V> toEvict;
        // Taking one entry per synchronized call keeps entryRemoved from running while the cache
        // lock is held.
        while ((toEvict = takeEldest(maxSize)) != null) {
            entryRemoved(true, toEvict.getKey(), toEvict.getValue(), null);
        }
    }

    public final synchronized Map.Entry<K, V> takeEldest(int maxSize) {
        // Returns null once the total fits or the map is empty, which ends the eviction loop.
        if (currentSize <= maxSize || map.isEmpty()) {
            return null;
        }
        Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
        K key = toEvict.getKey();
        V value = toEvict.getValue();
        map.remove(key);
        currentSize -= sizeOf(key, value);
        return toEvict;
    }

    /**
     * Has no size of its own; subclasses such as BitmapLruCache supply the measure.
     */
    public int sizeOf(K key, V value) {
        throw null;
    }

    @Override
    public synchronized void clear() {
        currentSize = 0;
        map.clear();
    }

    @Override
    public synchronized V get(K key) {
        return map.get(key);
    }

    @Override
    public synchronized V putInternal(K key, V value) {
        // Replacing a 60-byte value with a 100-byte value adds 100, then subtracts 60, so
        // currentSize grows by a net 40.
        int size = sizeOf(key, value);
        currentSize += size;
        V old = map.put(key, value);
        if (old != null) {
            size = sizeOf(key, old);
            currentSize -= size;
        }
        return old;
    }
}
