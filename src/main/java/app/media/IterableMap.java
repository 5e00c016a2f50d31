/*
 * Base for maps that can be walked as entries. Every iterator it hands out is recorded in a weak
 * map, so iterators no longer referenced elsewhere drop out of tracking. equals and toString are
 * both built on iterator.
 */
package app.media;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class IterableMap<K, V> implements Iterable<Entry<K, V>> {

    public WeakHashMap<Cursor<K, V>, Boolean> iterators;
    public int modCount;
    public int size;

    public IterableMap() {
        iterators = new WeakHashMap<Cursor<K, V>, Boolean>();
        modCount = 0;
    }

    //-----------------------------------------------------
    // Object overrides
    //-----------------------------------------------------

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof IterableMap)) {
            return false;
        }
        final IterableMap<K, V> that = (IterableMap<K, V>) obj;
        // Maps with different modCount are unequal even if they hold the same entries. This cheap
        // check runs before the walk.
        if (this.modCount != that.modCount) {
            return false;
        }
        final Iterator<Entry<K, V>> thisIt = this.iterator();
        final Iterator<Entry<K, V>> thatIt = that.iterator();
        // Walks both iterators in lockstep, comparing entries with equals; a null entry matches
        // only a null.
        while (thisIt.hasNext() && thatIt.hasNext()) {
            final Entry<K, V> thisE = thisIt.next();
            final Object thatE = thatIt.next();
            if ((thisE == null && thatE != null) || (thisE != null && !thisE.equals(thatE))) {
                return false;
            }
        }

        // Equal only if both ran out together; one extra entry on either side makes them unequal.
        return !(thisIt.hasNext() || thatIt.hasNext());
    }

    public Entry<K, V> eldest() {
        return null;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        final ForwardIterator<K, V> forward = new ForwardIterator<K, V>();
        // The Boolean value isn't read here; the map serves as a weak set of live iterators.
        this.iterators.put(forward, false);
        return forward;
    }

    @Override
    public String toString() {
        StringBuilder sb = LogHelper.newBuilder("[");
        Iterator<Entry<K, V>> it = iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            // The separator goes only between items, e.g. entries a and b print as [a, b].
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    //=====================================================
    // Inner classes
    //=====================================================

    public abstract static class BaseIterator<K, V> implements Iterator<Entry<K, V>>, Cursor<K, V> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public Entry<K, V> next() {
            return null;
        }

    }

    public static class ForwardIterator<K, V> extends BaseIterator<K, V> {
    }

    public interface Cursor<K, V> {
    }

}
