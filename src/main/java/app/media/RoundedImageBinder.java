/*
 * Load callback that shows a rounded bitmap in an ImageView, using corner radii parsed once from
 * the view's attributes. It switches the scale type so that a null result shows the placeholder
 * centered, and a bitmap is stretched to fill the view. Unlike RoundedDisplayer, it never fades.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrilor.graphics.drawable.RoundedBitmapDrawable;

public final class RoundedImageBinder implements CachedAsyncLoader.LoadCallback {
    public final float[] cornerRadii;

    public RoundedImageBinder(Context context, AttributeSet attrs) {
        cornerRadii = CornerRadiiParser.parse(context.getResources(), attrs);
    }

    @Override
    public void onResult(Object id, Object[] placeHolders, Object target, Object result, int bind) {
        Bitmap bitmap = (Bitmap) result;
        ImageView view = (ImageView) target;
        if (bitmap == null) {
            // CENTER keeps the placeholder at its own size instead of stretching it like the
            // FIT_XY used for loaded images.
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageDrawable(DrawableUtils.getDrawable(placeHolders));
        } else {
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            // The scale type must be reset on every call, because a recycled view may still carry
            // the one set for the previous result.
            view.setImageDrawable(new RoundedBitmapDrawable(bitmap, cornerRadii));
        }
    }
}
