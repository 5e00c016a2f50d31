/*
 * Draws a bitmap in one of two ways, chosen by whether the paint carries a shader: through a
 * clamped BitmapShader along a path, or as a plain scaled bitmap. BitmapState holds the bitmap,
 * its shader and the path. computeDrawRect hands the shader and path to the base class to fit them
 * to the bounds, and drawShape later fills that path. All sizes come straight from the bitmap, so
 * a state must hold a bitmap before they are queried.
 */
package app.media;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public abstract class ShaderBitmapDrawable<T extends ShaderBitmapDrawable.BitmapState> extends BaseDrawable<T> {
    public ShaderBitmapDrawable(T state) {
        super(state);
    }

    @Override
    public void drawShape(Canvas canvas, RectF rect, Paint paint) {
        // With a shader, the path shaped by computeDrawRect is filled. Without one, the whole
        // bitmap (null source rect) is scaled into rect.
        if (paint.getShader() != null) {
            canvas.drawPath(this.state.path, paint);
        } else {
            canvas.drawBitmap(this.state.bitmap, null, rect, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return this.state.bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.state.bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return this.state.bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return this.state.bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        // Opaque only when all three conditions hold: the paint has no shader, the bitmap has no
        // alpha channel, and the paint alpha is full. For example, a paint alpha of 200 makes it
        // translucent.
        return this.state.paint.getShader() == null && !this.state.bitmap.hasAlpha() && this.state.paint.getAlpha() >= 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void inflateChild(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme, int resid) {
        // The resource must resolve to a BitmapDrawable, since other drawable types fail the cast.
        // A null bitmap leaves the current one in place.
        this.state.setBitmap(((BitmapDrawable) resources.getDrawable(resid, theme)).getBitmap());
    }

    @Override
    public void computeDrawRect(Rect bounds, RectF drawRect) {
        updateShaderAndPath(bounds, this.state.shader, this.state.path, drawRect);
    }

    public final void setFiltered(boolean enabled) {
        setShaderEnabled(this.state.shader, enabled);
    }

    public abstract static class BitmapState extends BaseDrawable.DrawableState {
        public final Path path;
        public Bitmap bitmap;
        public Shader shader;

        /**
         * A null bitmap leaves both bitmap and shader null, while the path is always created.
         */
        public BitmapState(Bitmap bitmap) {
            if (bitmap != null) {
                this.bitmap = bitmap;
                Shader.TileMode mode = Shader.TileMode.CLAMP;
                shader = new BitmapShader(bitmap, mode, mode);
            }
            path = new Path();
        }

        public final void setBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                this.bitmap = bitmap;
                Shader.TileMode mode = Shader.TileMode.CLAMP;
                shader = new BitmapShader(bitmap, mode, mode);
            }
        }

        public BitmapState(BitmapState other) {
            super(other);
            // Copies the path so the two states can be reshaped independently, while the bitmap
            // object itself is shared.
            path = new Path(other.path);
            bitmap = other.bitmap;
            // Reuse the paint's shader when present, otherwise build one for the copied bitmap
            Shader paintShader = paint.getShader();
            Shader.TileMode mode = Shader.TileMode.CLAMP;
            shader = paintShader == null ? new BitmapShader(bitmap, mode, mode) : paintShader;
        }
    }
}
