/*
 * Fade displayer that draws the loaded bitmap with corner radii parsed from the same XML
 * attributes. Only drawable creation differs from the parent, so fade timing and placeholder
 * handling are shared.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obrilor.graphics.drawable.RoundedBitmapDrawable;

public class RoundedDisplayer extends FadeImageDisplayer {

    public final float[] radii;

    public RoundedDisplayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        radii = CornerRadiiParser.parse(context.getResources(), attrs);
    }

    @Override
    public Drawable createDrawable(ImageView view, Bitmap bitmap) {
        return new RoundedBitmapDrawable(bitmap, radii);
    }
}
