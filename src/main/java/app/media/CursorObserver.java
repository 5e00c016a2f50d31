/*
 * Forwards content change notifications to one OnChangeListener, passing the changed Uri when one
 * is given. The registered counter, flipped between 0 and 1 with compare-and-set by the adapter,
 * records whether it is attached to a cursor.
 */
package app.media;

import android.database.ContentObserver;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

public class CursorObserver extends ContentObserver {

    public final OnChangeListener listener;
    public final AtomicInteger registered;

    public interface OnChangeListener {
        public void onChanged(boolean selfChange, Uri uri);
    }

    public CursorObserver(OnChangeListener listener) {
        super(MainThreadHandler.instance);
        this.listener = listener;
        registered = new AtomicInteger(0);
    }

    @Override
    public final void onChange(boolean selfChange) {
        // The one-argument form carries no Uri, so listeners must accept null.
        listener.onChanged(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        listener.onChanged(selfChange, uri);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }
}
