/*
 * Size-bounded cache over an access-ordered LinkedHashMap. get and put move a key to the newest
 * end, and put trims from the oldest end until at most maxSize entries remain. entryRemoved is a
 * hook called for each evicted or replaced value.
 */
package app.media;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> implements KeyValueCache<K, V> {

    public final Map<K, V> map;
    public final int maxSize;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
        // true selects access order, so iteration starts at the least recently used entry.
        map = new LinkedHashMap<>(0, 0.75f, true);
    }

    public void trimToSize(int maxSize) {
        Iterator<Map.Entry<K, V>> i = map.entrySet().iterator();
        while (i.hasNext() && map.size() > maxSize) {
            Map.Entry<K, V> toEvict = i.next();

            final K key = toEvict.getKey();
            final V value = toEvict.getValue();

            i.remove();
            entryRemoved(true, key, value, null);
        }
    }

    @Override
    public V get(K key) {
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        final V oldValue = putInternal(key, value);
        if (oldValue != null) {
            entryRemoved(false, key, oldValue, value);
        }
        trimToSize(maxSize);
        return oldValue;
    }

    public V putInternal(K key, V value) {
        return map.put(key, value);
    }

    public void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    }

    @Override
    public void clear() {
        // Any size is above -1, so the loop removes every entry and reports each one as evicted.
        trimToSize(-1);
    }

    @Override
    public ReusableBitmapDecoder getDecoder() {
        return DecoderFactory.createDecoder(this);
    }

}
