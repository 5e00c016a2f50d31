/*
 * Bitmap decode transformer that shrinks an image to fit a box. The box is the target View's size,
 * raised to at least the minWidth and minHeight attributes, or just those minimums when the target
 * is not a View. It sets the density fields of BitmapFactory.Options so the decoder scales the
 * image, and inSampleSize stays at 1.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

public class MinSizeDensityTransformer extends BaseBitmapTransformer {

    /**
     * The order matters: the constructor reads minWidth at index 0 and minHeight at index 1.
     */
    public static final int[] minSizeAttrs = {
            android.R.attr.minWidth,
            android.R.attr.minHeight
    };

    public final int minWidth;
    public final int minHeight;

    @SuppressLint("ResourceType")
    public MinSizeDensityTransformer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, minSizeAttrs);

        targetDensity = context.getResources().getDisplayMetrics().densityDpi;

        minWidth = a.getDimensionPixelOffset(0, 0);
        minHeight = a.getDimensionPixelOffset(1, 0);

        a.recycle();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void transform(Object target, BitmapFactory.Options options) {
        int w, h;

        if (target instanceof View) {
            View v = (View) target;

            // A view that has not been laid out reports 0, so the minimums take over.
            w = Math.max(v.getWidth(), minWidth);
            h = Math.max(v.getHeight(), minHeight);
        } else {
            w = minWidth;
            h = minHeight;
        }

        options.inSampleSize = 1;
        // Scales only when both image sides exceed the box; otherwise the densities are cleared
        // and the image decodes at its own size.
        if (w > 0 && h > 0 && options.outWidth > w && options.outHeight > h) {
            options.inTargetDensity = targetDensity;

            // The larger ratio makes the image fit on both sides. Example: 1920x1080 into a
            // 640x480 box at 320 dpi gives scale max(3, 2.25) = 3 and inDensity 960, so the image
            // decodes at 640x360.
            float scale = Math.max(options.outWidth / (float) w,
                    options.outHeight / (float) h);

            options.inDensity = (int) (options.inTargetDensity * scale);
        } else {
            options.inDensity = 0;
            options.inTargetDensity = 0;
        }
    }
}
