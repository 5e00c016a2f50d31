/*
 * Registers and unregisters the receiver with LocalBroadcastManager, so it hears only intents sent
 * through that manager inside this process, never system or other-app broadcasts.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A receiver of the app's local broadcasts.
 */
public abstract class BaseReceiver extends BroadcastReceiver {

    public final void register(Context context, String action, String dataScheme) {
        IntentFilter filter = new IntentFilter(action);
        // With a scheme, the filter matches only intents whose data Uri has that scheme, such as
        // those createAction builds with a Uri.
        if (dataScheme != null) {
            filter.addDataScheme(dataScheme);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public final void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public static Intent createAction(String action, Uri data) {
        return new Intent(action, data);
    }
}
