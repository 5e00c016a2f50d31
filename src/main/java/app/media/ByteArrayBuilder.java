package app.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

/**
 * <p>
 * A <code>ByteArrayBuilder</code> dynamically allocates bytes array as needed.
 * It supports automatically growing as more bytes are added.
 * </p>
 * 
 * <p>
 * <em>Note</em><br>
 * Underlying bytes array can be access directly as a public field.
 * </p>
 */
public final class ByteArrayBuilder extends OutputStream {
	
	/**
	 * Shared empty array used as the initial buffer.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];
	
	/** Underlying bytes array is directly accessible. */
	public byte[] buffer = EMPTY_BYTES;
	/**
	 * Number of valid bytes at the start of buffer. Bytes past count are spare capacity.
	 */
	public int count;

	/**
	 * Ensure that there are enough {@code delta} elements available between
	 * {@code #count} and {@code #buffer.length}. This guarantees, that we
	 * resize the array only when required.
	 * 
	 * @param delta
	 *            amount of free space required in #buffer [0..delta-1]
	 */
	public final void ensureCapacity(int delta, boolean exponential) {
		int cur = buffer.length;
		int req = count + delta;
		
		if (req > cur) {
			// exponential growth takes at least half of the current length more
			int len = exponential ? Math.max(req, cur * 3 / 2) : req + 1;

			// Only the first count bytes are copied into the new array.
			Object dst = Array.newInstance(buffer.getClass().getComponentType(), len);
			System.arraycopy(buffer, 0, dst, 0, count);
			buffer = (byte[]) dst;
		}
	}
	
	/**
	 * Reads from an input stream until either there is no more data available
	 * or the callback is cancelled. The initial capacity is taken from
	 * {@link InputStream#available()}. Note, it won't close the
	 * stream for you.
	 * 
	 * @param input Source input stream to read
	 * @param callback Cancelled callback
	 */
	public final void readFrom(InputStream input, Cancellable callback) throws IOException {
		// available() is only an estimate. Sizing to it exactly avoids any growth when the whole
		// stream is already buffered.
		ensureCapacity(input.available(), false);
		
		Cancellable validator = FoodsUtils.orNeverCancelled(callback);
		boolean exponential = false;
		int unit = 256;
		int len;
				
		while (!validator.isCancelled()) {
			// Once the buffer is full, each read chunk doubles from 256 up to a cap of 8192 bytes.
			if ((len = buffer.length - count) <= 0) {
				exponential = true;
				ensureCapacity(unit, exponential);
				len = unit;
				if ( unit < 8192)
					unit <<= 1;
			}
			len = input.read(buffer, count, len);
			// A read of -1 means end of stream. Cancellation also ends the loop and keeps whatever
			// was read so far.
			if ( len <= 0)
				break;
			count += len;
		}
	}
	
	@Override
	public String toString() {
		
		// Decodes with the platform default charset.
		return new String(buffer, 0, count);
	}
	
	@Override
	public void write(int oneByte) {
		
		ensureCapacity(1, true);
		buffer[count++] = (byte) oneByte;
	}
	
	@Override
	public void write(byte[] buffer) {
		write(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int len) {
		if ( len > 0) {
			ensureCapacity(len, true);
			// offset and len are not checked here; System.arraycopy throws when they are out of
			// range.
			System.arraycopy(buffer, offset, this.buffer, count, len);
			count += len;
		}
	}
}
