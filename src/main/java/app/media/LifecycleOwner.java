/*
 * Contract for objects that expose a Lifecycle to other code.
 */
package app.media;

public interface LifecycleOwner {

    Lifecycle getLifecycle();
}
