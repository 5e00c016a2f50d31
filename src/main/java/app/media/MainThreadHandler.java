package app.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler bound to the main looper, so messages posted from any thread run on the UI thread.
 */
public final class MainThreadHandler extends Handler {
    public static final MainThreadHandler instance = new MainThreadHandler();

    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public final void postPrimary(BaseTaskLoader.CancellableTask task, Object baton) {
        Message msg = Message.obtain(this, task);
        // A private what code marks this message. dispatchMessage intercepts it, so the task's
        // run() is never invoked for it.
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

    public final void postCallback(WeakRefTask task, int result, int id, Object data) {
        Message msg = Message.obtain(this, task);
        // The switch in dispatchMessage must use this same expression as its case label.
        msg.what = -android.R.attr.dial;
        msg.arg1 = result;
        msg.arg2 = id;
        msg.obj = data;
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
                BaseTaskLoader.CancellableTask task2 = (BaseTaskLoader.CancellableTask) msg.getCallback();
                task2.onProgress(msg.obj);
                return;
            case -android.R.attr.dial /* -16842757 */:
                WeakRefTask task3 = (WeakRefTask) msg.getCallback();
                task3.handleMessage(msg.arg1, msg.arg2, msg.obj);
                return;
            // Ordinary posts, such as FocusRetryTask, go through normal dispatch.
            default:
                super.dispatchMessage(msg);
                return;
        }
    }
}
