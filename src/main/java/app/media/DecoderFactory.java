package app.media;

public final class DecoderFactory {
	
	/**
	 * 
	 * <em>NOT Implemented: </em>
	 * Creates a custom decoder for decoding bitmap.
	 * 
	 * @param cache The cache to create the decoder for
	 * @return always null
	 */
	public static ReusableBitmapDecoder createDecoder(KeyValueCache cache) {
		
		// Callers must accept a null decoder.
		return null;
	}
}
