/*
 * Narrows LifecycleOwner so that implementers return the concrete LifecycleRegistry.
 */
package app.media;

@Deprecated
public interface LegacyLifecycleOwner extends LifecycleOwner {

    LifecycleRegistry getLifecycle();
}
