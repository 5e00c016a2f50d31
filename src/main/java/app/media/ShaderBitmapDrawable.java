package app.media;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public abstract class ShaderBitmapDrawable<T extends ShaderBitmapDrawable.BitmapState> extends BaseDrawable<T> {
    public ShaderBitmapDrawable(T t) {
        super(t);
    }

    @Override
    public void drawShape(Canvas canvas, RectF rect, Paint paint) {
        if (paint.getShader() != null) {
            canvas.drawPath(((BitmapState) this.state).path, paint);
        } else {
            canvas.drawBitmap(((BitmapState) this.state).bitmap, null, rect, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return ((BitmapState) this.state).bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return ((BitmapState) this.state).bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return ((BitmapState) this.state).bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return ((BitmapState) this.state).bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        return ((BitmapState) this.state).paint.getShader() == null && !((BitmapState) this.state).bitmap.hasAlpha() && ((BitmapState) this.state).paint.getAlpha() >= 255 ? -1 : -3;
    }

    @Override
    @TargetApi(21)
    public void inflateChild(Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme, int i) {
        ((BitmapState) this.state).setBitmap(((BitmapDrawable) resources.getDrawable(i, theme)).getBitmap());
    }

    @Override
    public void computeDrawRect(Rect rect, RectF rect2) {
        updateShaderAndPath(rect, ((BitmapState) this.state).shader, ((BitmapState) this.state).path, rect2);
    }

    public final void setFiltered(boolean z) {
        setShaderEnabled(((BitmapState) this.state).shader, z);
    }

    public abstract static class BitmapState extends BaseDrawable.DrawableState {
        public final Path path;
        public Bitmap bitmap;
        public Shader shader;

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
            path = new Path(other.path);
            bitmap = other.bitmap;
            // Reuse the paint's shader when present, otherwise build one for the copied bitmap
            Shader paintShader = paint.getShader();
            Shader.TileMode mode = Shader.TileMode.CLAMP;
            shader = paintShader == null ? new BitmapShader(bitmap, mode, mode) : paintShader;
        }
    }
}
