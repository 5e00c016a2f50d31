/*
 * Holds at most one spare instance for reuse. set stores a value only when the slot is empty, so a
 * second set before a get is dropped. get atomically takes the stored value and leaves the slot
 * empty, and it calls create when nothing is stored.
 */
package app.media;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ReusableValue<T> {
    public final AtomicReference<T> value = new AtomicReference<>();

    public final void set(T object) {
        value.compareAndSet(null, object);
    }

    public final T get() {
        T current = value.getAndSet(null);
        return current != null ? current : create();
    }

    public abstract T create();
}
