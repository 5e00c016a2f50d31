package app.media;

/**
 * Declares no members; all behavior comes from KeyValueCache.
 */
public final class EmptyKeyedCache<K> implements KeyValueCache<K, Object> {

}
