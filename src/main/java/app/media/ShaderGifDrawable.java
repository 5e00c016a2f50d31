/*
 * GIF drawable base that draws each frame either as a bitmap scaled into the frame rectangle or,
 * when the paint holds a shader, by filling state.path with a BitmapShader over the frame bitmap.
 * computeDrawRect hands the bounds, shader and path to updateShaderAndPath, and setFiltered passes
 * the shader to setShaderEnabled. ShaderState keeps the path and shader, and builds a new shader
 * in setImage and in its copy constructor.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.obrilor.graphics.GIFImage;

public abstract class ShaderGifDrawable<T extends ShaderGifDrawable.ShaderState> extends BaseGifDrawable<T> {
    public ShaderGifDrawable(T drawableState) {
        super(drawableState);
    }

    @Override
    public void drawFrame(Canvas canvas, int index, Bitmap bitmap, RectF rectF, Paint paint) {
        // Whether the paint holds a shader decides the mode; the bitmap argument is only used in
        // the plain branch.
        if (paint.getShader() != null) {
            canvas.drawPath(state.path, paint);
        } else {
            canvas.drawBitmap(bitmap, null, rectF, paint);
        }
    }

    @Override
    public void computeDrawRect(Rect rect, RectF rectF) {
        updateShaderAndPath(rect, state.shader, state.path, rectF);
    }

    public final void setFiltered(boolean value) {
        setShaderEnabled(state.shader, value);
    }

    public abstract static class ShaderState extends BaseGifDrawable.GifState {
        /**
         * Final, so callers change it in place rather than replace it.
         */
        public final Path path;
        public Shader shader;

        public ShaderState(GIFImage gifImage) {
            super(gifImage);

            this.path = new Path();
        }

        public ShaderState(ShaderState state) {
            super(state);

            this.path = new Path(state.path);
            // The copy builds its own shader on its frameBitmap and installs it on the paint only
            // when the paint already used one, keeping the draw mode.
            this.shader = new BitmapShader(frameBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            if (paint.getShader() != null) {
                paint.setShader(shader);
            }
        }

        /**
         * A null image is ignored. A new image replaces the shader, on the paint too if it draws
         * with one, because the old one points at the previous frame bitmap.
         */
        @Override
        public void setImage(GIFImage gifImage) {
            if (gifImage != null) {
                this.gifImage = gifImage;
                this.frameBitmap = gifImage.fetchFrame();

                this.shader = new BitmapShader(frameBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                if (paint.getShader() != null) {
                    paint.setShader(shader);
                }
            }
        }
    }
}
