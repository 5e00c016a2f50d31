package app.media;

/**
 * A cache that keeps nothing: put drops the value and get always misses.
 */
public final class EmptyKeyedCache<K> implements KeyValueCache<K, Object> {

	@Override
	public ReusableBitmapDecoder getDecoder() {
		return DecoderFactory.createDecoder(this);
	}

	@Override
	public Object put(K key, Object value) {
		return null;
	}

	@Override
	public Object get(K key) {
		return null;
	}

	@Override
	public void clear() {
	}
}
