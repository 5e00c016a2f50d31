/*
 * Delivers task results, progress and callbacks on the main thread. Each post method makes its
 * task the message callback and adds a private what code and a payload, and dispatchMessage routes
 * by that code to onResult, onProgress or handleMessage instead of running the task. Other
 * messages get the normal Handler behaviour.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MainThreadHandler extends Handler {
    /**
     * Bound to the main looper, so it can be created and posted to from any thread.
     */
    public static final MainThreadHandler instance = new MainThreadHandler();

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public final void postPrimary(BaseTaskLoader.CancellableTask task, Object baton) {
        Message msg = Message.obtain(this, task);
        msg.what = -269488145;
        msg.obj = baton;
        sendMessage(msg);
    }

    public final void postSecondary(BaseTaskLoader.CancellableTask task, Object baton) {
        Message msg = Message.obtain(this, task);
        msg.what = -286331154;
        msg.obj = baton;
        sendMessage(msg);
    }

    /**
     * Type and status travel as ints in arg1 and arg2, and value travels in obj.
     */
    public final void postCallback(WeakRefTask task, int type, int status, Object value) {
        Message msg = Message.obtain(this, task);
        msg.what = -android.R.attr.dial;
        msg.arg1 = type;
        msg.arg2 = status;
        msg.obj = value;
        sendMessage(msg);
    }

    // Messages tagged with one of the private codes are delivered to their callback object directly.
    @Override // android.os.Handler
    public void dispatchMessage(Message msg) {
        switch (msg.what) {
            case -269488145:
                BaseTaskLoader.CancellableTask task = (BaseTaskLoader.CancellableTask) msg.getCallback();
                task.onResult(msg.obj);
                return;
            case -286331154:
                BaseTaskLoader.CancellableTask progressTask = (BaseTaskLoader.CancellableTask) msg.getCallback();
                progressTask.onProgress(msg.obj);
                return;
            case -android.R.attr.dial /* -16842757 */:
                WeakRefTask refTask = (WeakRefTask) msg.getCallback();
                refTask.handleMessage(msg.arg1, msg.arg2, msg.obj);
                return;
            default:
                // For ordinary messages this runs the callback Runnable or handleMessage as usual.
                super.dispatchMessage(msg);
                return;
        }
    }
}
