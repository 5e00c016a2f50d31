/*
 * A message callback that takes a type, a status and a value, and also supplies a T.
 */
package app.media;

/**
 * Receives the messages that MainThreadHandler.postCallback delivers on the main thread.
 */
public interface MessageCallback<T> extends Supplier<T> {
    void handleMessage(int type, int status, Object value);
}
