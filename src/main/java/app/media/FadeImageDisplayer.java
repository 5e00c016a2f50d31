/*
 * Load callback that shows a loaded bitmap in an ImageView, optionally cross-fading from the
 * placeholder. The fade length comes from the android:duration attribute of the view's XML and
 * defaults to 300 ms. A null result shows the placeholder taken from params. Otherwise
 * createDrawable wraps the bitmap, and the status flag decides between an immediate swap and a
 * TransitionDrawable from placeholder to image. Subclasses change only how the drawable is built.
 */
package app.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FadeImageDisplayer implements CachedAsyncLoader.LoadCallback {

    public final int duration;

    public static final int[] DURATION_ATTRS = new int[]{
            android.R.attr.duration
    };

    public FadeImageDisplayer(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, DURATION_ATTRS);
        duration = a.getInt(0, 300);
        a.recycle();
    }

    @Override
    public void onResult(Object id, Object[] params, Object target, Object result, int status) {
        Bitmap bitmap = (Bitmap) result;
        Drawable current = DrawableUtils.getDrawable(params);
        ImageView view = (ImageView) target;
        // A failed or empty load leaves the placeholder in place rather than clearing the view.
        if (bitmap == null) {
            view.setImageDrawable(current);
        } else {
            Drawable next = createDrawable(view, bitmap);
            // The top bit of status requests a cross-fade; without it the image is swapped at once.
            if ((status & BaseTaskLoader.LOAD_FINISHED_FLAG) == 0) {
                view.setImageDrawable(next);
            } else {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                        current, next
                });
                view.setImageDrawable(td);
                // Cross-fade is enabled so the placeholder fades out while the image fades in,
                // instead of the image being drawn over a placeholder that stays opaque.
                td.setCrossFadeEnabled(true);
                td.startTransition(duration);
            }
        }
    }

    /**
     * Hook for subclasses; RoundedDisplayer overrides it to produce rounded corners, and both
     * paths in onResult use whatever this returns.
     */
    public Drawable createDrawable(ImageView view, Bitmap result) {
        return new BitmapDrawable(view.getResources(), result);
    }
}
