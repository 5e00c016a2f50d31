package app.media;

import java.util.Arrays;

/**
 * A fixed-capacity pool of objects without synchronization of its own.
 * <p>
 * {@link #acquire()} creates a new instance through the factory when the pool
 * is empty, and {@link #release(Object)} drops the instance when the pool is full.
 *
 * @param <T> The pooled type.
 * @see SynchronizedPool
 */
public class ObjectPool<T> implements Pool<T> {

    public final Object[] items;
    public final Supplier<T> factory;
    public int size;

    /**
     * Creates a new instance.
     *
     * @param factory  The supplier used to create new instances.
     * @param capacity The fixed capacity of the pool.
     */
    public ObjectPool(Supplier<T> factory, int capacity) {
        this.factory = factory;
        items = new Object[capacity];
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (size > 0) {
            // Last in, first out; the slot is cleared so the pool holds no reference to a
            // handed-out instance.
            T instance = (T) items[--size];
            items[size] = null;
            return instance;
        }
        return factory.create();
    }

    @Override
    public void clear() {
        // Only the used slots need clearing.
        if (size > 0) {
            Arrays.fill(items, 0, size, null);
            size = 0;
        }
    }

    @Override
    public void release(T instance) {
        // There is no duplicate check: an instance released twice can be acquired twice. With
        // capacity 0 nothing is kept and every acquire creates.
        if (size < items.length) {
            items[size++] = instance;
        }
    }
}
