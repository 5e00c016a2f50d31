/*
 * Load callback that shows the loaded bitmap in the ImageView passed as context, wrapped in an
 * OvalBitmapDrawable, and falls back to a drawable chosen from extra when the result is null.
 */
package app.media;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obrilor.graphics.drawable.OvalBitmapDrawable;

public final class OvalImageCallback implements CachedAsyncLoader.LoadCallback {
    /**
     * Shared instance; the class keeps no state.
     */
    public static final OvalImageCallback INSTANCE = new OvalImageCallback();

    @Override
    public void onResult(Object key, Object[] extra, Object context, Object result, int id) {
        Bitmap bitmap = (Bitmap) result;

        ImageView imageView = (ImageView) context;

        if (bitmap != null) {
            imageView.setImageDrawable(new OvalBitmapDrawable(bitmap));
        } else {
            imageView.setImageDrawable(DrawableUtils.getDrawable(extra));
        }
    }
}
