/*
 * Base for objects that fill in BitmapFactory.Options before a decode: apply forwards to the
 * subclass's transform. The (Context, AttributeSet) constructor lets DrawableUtils.getConfig build
 * subclasses reflectively from an XML config. Default sets the sample size to 1 and both densities
 * to 0, so the decoded bitmap is neither subsampled nor density-scaled.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Sets the decode options of an image for its target; inflated from an R.xml *_params config.
 */
public abstract class BaseBitmapTransformer {

    public int targetDensity;
    public boolean mutable;
    public Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public BaseBitmapTransformer() {
    }

    public BaseBitmapTransformer(Context context, AttributeSet attrs) {
    }

    public abstract void transform(Object target, BitmapFactory.Options options);

    public final void apply(Object target, BitmapFactory.Options options) {
        transform(target, options);
    }

    /**
     * Decodes at the natural size.
     */
    public static final class Default extends BaseBitmapTransformer {
        public static final Default INSTANCE = new Default();

        @Override
        public void transform(Object target, BitmapFactory.Options options) {
            options.inSampleSize = 1;
            options.inDensity = 0;
            options.inTargetDensity = 0;
        }
    }
}
