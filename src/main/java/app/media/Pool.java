/*
 * Object pool contract: acquire an instance, release it back when done, or clear the pool.
 */
package app.media;

public interface Pool<T> {

	T acquire();

	void release(T instance);

    void clear();

}
