/*
 * List wrapper for JSON-like array data. Every List method delegates to the wrapped list, which is
 * a new ArrayList by default. Only remove(int) and getMapAt add their own checks; the rest pass
 * straight through. toString renders the items through JsonUtil.
 */
package app.media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public class ObjectList implements List<Object>, RandomAccess {

    public final List<Object> items;

    public ObjectList() {
        this.items = new ArrayList<>();
    }

    /**
     * Wraps the given list without copying it, so changes through either reference are shared.
     */
    public ObjectList(List<Object> items) {
        this.items = items;
    }

    @Override
    public boolean add(Object object) {
        return items.add(object);
    }

    @Override
    public boolean addAll(Collection<?> collection) {
        return items.addAll(collection);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public boolean contains(Object object) {
        return items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return items.containsAll(collection);
    }

    @Override
    public boolean equals(Object object) {
        // Equal only to another ObjectList with equal items, so a plain List with the same
        // elements compares unequal.
        return object instanceof ObjectList && items.equals(((ObjectList) object).items);
    }

    @Override
    public Object get(int location) {
        return items.get(location);
    }

    @Override
    public int hashCode() {
        // The hash comes from the items, in line with equals.
        return items.hashCode();
    }

    @Override
    public int indexOf(Object object) {
        return items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public int lastIndexOf(Object obj) {
        return items.lastIndexOf(obj);
    }

    @Override
    public ListIterator<Object> listIterator() {
        return items.listIterator();
    }

    @Override
    public boolean remove(Object object) {
        return items.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return items.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return items.retainAll(collection);
    }

    @Override
    public Object set(int location, Object object) {
        return items.set(location, object);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public List<Object> subList(int start, int end) {
        // The result is the wrapped list's own sub-list view, not an ObjectList.
        return items.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @SuppressWarnings("SuspiciousToArrayCall")
    @Override
    public <T> T[] toArray(T[] array) {
        return items.toArray(array);
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(items);
    }

    @Override
    public void add(int location, Object object) {
        items.add(location, object);
    }

    @Override
    public boolean addAll(int index, Collection<?> collection) {
        return items.addAll(index, collection);
    }

    @Override
    public ListIterator<Object> listIterator(int location) {
        return items.listIterator(location);
    }

    @Override
    public Object remove(int location) {
        // An out-of-range index returns null instead of throwing. A null result can also mean that
        // a stored null was removed.
        return location >= 0 && location < items.size() ? items.remove(location) : null;
    }

    public DataMap getMapAt(int index) {
        // Accepts any index: an out-of-range index, a null element or an element that is not a
        // DataMap all give null.
        Object obj = index >= 0 && index < items.size() ? items.get(index) : null;
        return obj instanceof DataMap ? (DataMap) obj : null;
    }
}
