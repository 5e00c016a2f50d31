/*
 * Supplies one shared Cancellable whose isCancelled check always returns false.
 */
package app.media;

public final class NeverCancelled implements Cancellable {
    public static final Cancellable INSTANCE = new NeverCancelled();

    @Override
    public boolean isCancelled() {
        return false;
    }
}
