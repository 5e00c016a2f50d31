/*
 * Serializes access to another Pool: acquire, release and clear each hold this wrapper's monitor,
 * so calls made through the same wrapper never overlap.
 */
package app.media;

public final class SynchronizedPool<T> implements Pool<T> {
    public final Pool<T> delegate;

    public SynchronizedPool(Pool<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized T acquire() {
        return delegate.acquire();
    }

    @Override
    public synchronized void release(T instance) {
        delegate.release(instance);
    }

    @Override
    public synchronized void clear() {
        delegate.clear();
    }
}
