package app.media;

/**
 * An observer registered with a LifecycleRegistry.
 */
public final class ObserverWrapper {
}
