/*
 * Load callback that puts any result type into an ImageView, choosing the setter by runtime type.
 * The placeholders and status flag are ignored.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.obrilor.graphics.GIFImage;
import com.obrilor.graphics.drawable.GIFDrawable;

public final class ImageViewBinder implements CachedAsyncLoader.LoadCallback<Object, Object, Object> {
    @Override
    public void onResult(Object id, Object[] placeHolders, Object target, Object result, int bind) {
        setImage((ImageView) target, result);
    }

    public static void setImage(ImageView view, Object result) {
        if (result instanceof Bitmap) {
            view.setImageBitmap((Bitmap) result);
        } else if (result instanceof Drawable) {
            view.setImageDrawable((Drawable) result);
        } else {
            // Any result that is neither a Bitmap nor a Drawable is cast to GIFImage and wrapped
            // for animated display.
            view.setImageDrawable(new GIFDrawable((GIFImage) result));
        }
    }
}
