/*
 * String-keyed Map wrapper for JSON-like data. Every Map method delegates to the wrapped map,
 * which defaults to an insertion-ordered LinkedHashMap. toString renders the entries through
 * JsonUtil, and the typed getters return a fallback or null instead of throwing when a value is
 * missing or has another type.
 */
package app.media;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap implements Map {

    public final Map<String, Object> entries;

    public DataMap() {
        this(new LinkedHashMap<>());
    }

    /**
     * Wraps the given map without copying it, so changes show through both references.
     */
    public DataMap(Map<String, Object> entries) {
        this.entries = entries;
    }

    @Override
    public void clear() {
        entries.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return entries.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return entries.containsValue(value);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return entries.entrySet();
    }

    @Override
    public boolean equals(Object object) {
        // Equal only to another DataMap with equal entries, never to a plain Map with the same
        // contents.
        return object instanceof DataMap && entries.equals(((DataMap) object).entries);
    }

    @Override
    public Object get(Object key) {
        return entries.get(key);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return entries.keySet();
    }

    @Override
    public Object put(Object key, Object value) {
        // Keys must be Strings, otherwise a ClassCastException is thrown. Returns this map, not
        // the value it replaced.
        entries.put((String) key, value);
        return this;
    }

    @Override
    public void putAll(Map map) {
        entries.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return entries.remove(key);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(entries);
    }

    @Override
    public Collection<Object> values() {
        return entries.values();
    }

    public DataMap putBoolean(String key, boolean value) {
        entries.put(key, value);
        return this;
    }

    public long getLong(String key) {
        // Converted by JsonUtil.asLong, with 0 as the fallback value.
        return JsonUtil.asLong(entries.get(key), 0L);
    }

    public DataMap getMap(String key) {
        Object obj = entries.get(key);
        // Null when the key is absent or holds something other than a DataMap.
        return obj instanceof DataMap ? (DataMap) obj : null;
    }

    public ObjectList getList(String key) {
        Object obj = entries.get(key);
        // Null when the key is absent or holds something other than an ObjectList.
        return obj instanceof ObjectList ? (ObjectList) obj : null;
    }
}
