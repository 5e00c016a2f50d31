/*
 * AsyncTask that holds its host only through a WeakReference, so the task alone does not keep the
 * host from being collected. getActivity and isActive also treat an activity that is finishing or
 * destroyed as gone.
 */
package app.media;

import android.app.Activity;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakActivityTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result>
        implements Cancellable {

    public WeakReference<Object> ref;

    public WeakActivityTask(Object host) {
        ref = new WeakReference<>(host);
    }

    @SuppressWarnings("unchecked")
    public final <T> T getHost() {
        return (T) ref.get();
    }

    /**
     * Casts the host to Activity, so a host of another type throws ClassCastException. Returns
     * null once the activity has been collected or is finishing or destroyed.
     */
    public final <T extends Activity> T getActivity() {
        Activity activity = (Activity) ref.get();
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()) {
            return (T) activity;
        } else {
            return null;
        }
    }

    /**
     * True for a null reference and for a live host that is not an Activity. False once the
     * referent has been collected or when a held Activity is finishing or destroyed.
     */
    public static boolean isActive(WeakReference<Object> ref) {
        if (ref != null) {
            Object obj = ref.get();
            if (obj == null) {
                return false;
            } else if (obj instanceof Activity) {
                Activity activity = (Activity) obj;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return false;
                }
            }
        }

        return true;
    }
}
