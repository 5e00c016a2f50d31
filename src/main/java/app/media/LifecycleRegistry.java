/*
 * Records the lifecycle state of one owner, mapping each incoming event to the state it leads to.
 * An event that arrives during handling, or while observerCount is non-zero, only sets pendingSync
 * after the state is updated.
 */
package app.media;

import java.util.ArrayList;

public class LifecycleRegistry extends Lifecycle {

    public final LifecycleOwner owner;
    public Lifecycle.State currentState;

    public HashIndex<ObserverWrapper, Object> observers = new HashIndex<>();
    public int observerCount = 0;

    public boolean handlingEvent = false;
    public boolean pendingSync = false;

    public ArrayList<Lifecycle.State> stateStack = new ArrayList<>();

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
        currentState = State.INITIALIZED;
    }

    /**
     * ON_STOP steps down to CREATED and ON_PAUSE to STARTED; any other event value throws
     * IllegalArgumentException.
     */
    public static State stateFor(Lifecycle.Event lifecycleEvent) {
        switch (lifecycleEvent) {
            case ON_CREATE:
            case ON_STOP:
                return State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return State.STARTED;
            case ON_RESUME:
                return State.RESUMED;
            case ON_DESTROY:
                return State.DESTROYED;
            default:
                throw new IllegalArgumentException("Unexpected event value "
                        + lifecycleEvent);
        }
    }

    public void handleLifecycleEvent(Lifecycle.Event event) {
        // The state is updated before the reentrancy check, so it holds the latest event even when
        // handling is deferred.
        currentState = stateFor(event);

        if (!handlingEvent && observerCount == 0) {
            // Marks handling as in progress so that a nested call only sets pendingSync.
            handlingEvent = true;

            // syncing registered observers is not supported here
            if (observers.size != 0) {
                observers.eldest();
                throw null;
            }

            pendingSync = false;
            handlingEvent = false;
        } else {
            pendingSync = true;
        }
    }
}
