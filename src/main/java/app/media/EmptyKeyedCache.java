package app.media;

/**
 * Declares no members; all behavior comes from KeyValueCache.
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
