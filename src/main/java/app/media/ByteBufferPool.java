/*
 * Shared pool, wrapped for synchronization, that keeps up to two spare 8192-byte buffers and
 * creates new ones on demand.
 */
package app.media;

public final class ByteBufferPool {
    public static final Pool<byte[]> BYTE_POOL = new SynchronizedPool<>(
            new ObjectPool<>(() -> new byte[0x2000], 2));
}
