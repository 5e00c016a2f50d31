/*
 * Bitmap decode transformer that shrinks images by a fraction read from the ScaleParameters
 * styleable. It scales through the density fields of BitmapFactory.Options, and inSampleSize stays
 * at 1.
 */
package app.media;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

public class FractionDensityTransformer extends BaseBitmapTransformer {

    public final float fraction;

    public FractionDensityTransformer(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, (int[]) FoodsUtils.getStyleableValue(
                context.getPackageName(), "ScaleParameters"));

        targetDensity = context.getResources().getDisplayMetrics().densityDpi;
        // Defaults to 0 when the attribute is unset, which turns scaling off.
        fraction = a.getFraction(0, 1, 1, 0);

        a.recycle();
    }

    @Override
    public void transform(Object target, BitmapFactory.Options options) {
        options.inSampleSize = 1;

        if (Float.compare(fraction, 0) > 0 && Float.compare(fraction, 1) < 0) {
            options.inTargetDensity = targetDensity;

            // Works out to targetDensity / fraction, since outWidth cancels. For fraction 0.5 at
            // 320 dpi this gives 640, so the decoder scales by 320/640 and halves the width.
            options.inDensity = (int) (options.outWidth / (options.outWidth * fraction) * options.inTargetDensity);
        } else {
            // Any fraction outside (0, 1) leaves the image at its own density, so no scaling
            // happens.
            options.inDensity = 0;
            options.inTargetDensity = 0;
        }

    }


}
