package app.media;

/**
* A task that can report whether it has been cancelled.
*/
public interface Cancellable {
    /**
     * Returns true once the task has been cancelled.
     */
    boolean isCancelled();
}
