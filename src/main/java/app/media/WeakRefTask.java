/*
 * Pairs an executor and an ObjectPool created with this task and 8, wrapped in a SynchronizedPool,
 * with a weak reference to a referent, and receives typed messages through handleMessage. Because
 * the referent is held weakly, it can be collected while the task lives, so getRef may return
 * null.
 */
package app.media;

import android.database.Cursor;
import android.util.Pair;

import com.obrilor.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public abstract class WeakRefTask implements Runnable, MessageCallback<Object> {
    public final Executor executor;
    public final Pool<Object> pool;
    public WeakReference<Object> ref;

    public WeakRefTask(Executor executor, Object referent) {
        this.executor = executor;
        pool = new SynchronizedPool<>(new ObjectPool<>(this, 8));
        ref = new WeakReference<>(referent);
    }

    public void handleMessage(int type, int status, Object value) {
        switch (type) {
        case 3:
        case 10:
            Cursor cursor = (Cursor) value;
            break;
        case 5:
            ((Integer) value).intValue();
            break;
        case 6:
            ((Integer) value).intValue();
            break;
        case 9:
            // Type 9 needs this task to be a CursorTarget.QueryTask and a Pair of Cursor and
            // Boolean. Its cursor is closed when the target is gone or status is nonzero.
            CursorTarget target = (CursorTarget) ((CursorTarget.QueryTask) this).getRef();
            Pair pair = (Pair) value;
            // The cursor passes to the target only on this branch; the other branch closes it so
            // it is not left open.
            if (target != null && status == 0) {
                target.onCursorLoaded((Cursor) pair.first, ((Boolean) pair.second).booleanValue());
            } else {
                FileUtils.closeQuietly((Cursor) pair.first);
            }
            break;
        // Any type other than 3, 5, 6, 9 or 10 throws IllegalStateException naming the type.
        default:
            throw new IllegalStateException("Unknown message: " + type);
        }
    }

    @SuppressWarnings("unchecked")
    public final <T> T getRef() {
        return (T) ref.get();
    }

    @Override
    public final void run() {
        throw new RuntimeException("No Implementation, This method is a stub!");
    }
}
