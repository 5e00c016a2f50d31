package app.media;

/**
 * Key-value cache that also provides a bitmap decoder.
 * 
 * @param <K> Type of the key
 * @param <V> Type of the associated value for the key
 */
public interface KeyValueCache<K, V> {
	
	/**
	 * Decoder for bitmaps held by this cache. DecoderFactory.createDecoder returns null, so a
	 * decoder obtained from it is null.
	 */
	public ReusableBitmapDecoder getDecoder();

	/**
	 * Adds the key-value pair into a cache.
	 * 
	 * @param key The key
	 * @param value The value
	 * @return The old value for the key or null
	 */
	public V put(K key, V value);
	
	/**
	 * Returns the value associated with the key
	 * passed.
	 * 
	 * @param key The key to retrieve the value
	 * @return The cached value
	 */
	public V get(K key);
	
	/**
	 * Clear the whole cache.
	 */
	public void clear();
}
