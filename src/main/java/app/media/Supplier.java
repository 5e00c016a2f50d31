/*
 * Single-method factory that ObjectPool calls for a new instance when it has no pooled one to hand
 * out.
 */
package app.media;

public interface Supplier<T> {
    T create();
}
