/*
 * Turns a shape-style attribute set into the eight-value radii array for rounded rectangles. All
 * five attributes are read in one obtainAttributes call, and the TypedArray is recycled before
 * returning. parse is a plain alias of parseRadii.
 */
package app.media;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Reads android:radius and the four corner radii; a corner without its own radius takes radius.
 */
public final class CornerRadiiParser {

    public static final int[] ATTRS = {
            android.R.attr.radius,
            android.R.attr.topLeftRadius,
            android.R.attr.topRightRadius,
            android.R.attr.bottomLeftRadius,
            android.R.attr.bottomRightRadius
    };

    /**
     * Returns the radii in Path.addRoundRect order: top-left, top-right, bottom-right, bottom-left.
     */
    public static float[] parseRadii(Resources res, AttributeSet attrs) {
        TypedArray a = res.obtainAttributes(attrs, ATTRS);
        // The indexes follow the order of ATTRS, so reordering that array changes every read. A
        // missing radius is 0, and that 0 then becomes the default for every corner that is also
        // missing.
        float radius = a.getDimension(0, 0);
        float topLeft = a.getDimension(1, radius);
        float topRight = a.getDimension(2, radius);
        float bottomLeft = a.getDimension(3, radius);
        float bottomRight = a.getDimension(4, radius);
        a.recycle();
        // Each corner appears twice, once as its x radius and once as its y radius. Example:
        // radius 8 and topLeftRadius 4 give {4,4,8,8,8,8,8,8}.
        return new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public static float[] parse(Resources res, AttributeSet attrs) {
        return parseRadii(res, attrs);
    }
}
