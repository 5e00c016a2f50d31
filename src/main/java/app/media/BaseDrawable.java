/*
 * Draws one shape into a rectangle that FoodsUtils.applyGravity computes from the state's gravity,
 * the intrinsic size and the bounds. Paint, gravity and mirror bits live in a DrawableState. Two
 * dirty bits in stateFlags make the work lazy: onBoundsChange marks the rectangle (bit 30) and,
 * when a shader is set, the path (bit 29). computeDrawRect or updateShaderAndPath redoes and
 * clears that work on the next draw or outline query. The top two bits of state.flags choose how
 * draw mirrors, and subclasses supply drawShape, inflateChild and optionally buildPath.
 */
package app.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * getConstantState returns this same state object, so paint changes made through the setters are
 * visible to anything holding it.
 */
public abstract class BaseDrawable<T extends BaseDrawable.DrawableState> extends Drawable {
    /**
     * inflate reads these by index: 0 gravity, 1 src resource id, 2 alpha, 3 autoMirrored, so the
     * order must not change.
     */
    public static final int[] ATTRS = new int[]{
            android.R.attr.gravity,
            android.R.attr.src,
            android.R.attr.alpha,
            android.R.attr.autoMirrored
    };
    public final RectF drawRect;
    /**
     * Per-instance dirty bits, separate from state.flags: bit 30 means drawRect must be
     * recomputed, bit 29 means the path must be rebuilt.
     */
    public int stateFlags;
    public T state;

    public BaseDrawable(T state) {
        this.state = state;
        this.drawRect = new RectF();
    }

    /**
     * Empty hook that updateShaderAndPath calls after path.rewind() while bit 29 is set, so the
     * path stays empty unless a subclass overrides it.
     */
    public void buildPath(RectF drawRect, Path path) {
    }

    @Override
    public void clearColorFilter() {
        this.state.paint.setColorFilter(null);
        invalidateSelf();
    }

    public void computeDrawRect(Rect bounds, RectF drawRect) {
        // Recomputes only while bit 30 is set and then clears it, so repeated draws at unchanged
        // bounds reuse the last rectangle.
        if ((this.stateFlags & 1073741824) != 0) {
            this.stateFlags &= -1073741825;
            FoodsUtils.applyGravity(this.state.gravity, getIntrinsicWidth(), getIntrinsicHeight(), bounds, drawRect);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        computeDrawRect(bounds, this.drawRect);
        // Only bit 31 set flips vertically (translate by height, scale 1,-1). Only bit 30 set
        // mirrors horizontally (translate by width, scale -1,1). Neither bit, or both together
        // (-1073741824), draws unflipped.
        switch (getGravityMode()) {
            case Integer.MIN_VALUE:
                drawFlipped(canvas, 0.0f, (float) bounds.height(), 1.0f);
                return;
            case 1073741824:
                drawFlipped(canvas, (float) bounds.width(), 0.0f, -1.0f);
                return;
            default:
                drawShape(canvas, this.drawRect, this.state.paint);
                return;
        }
    }

    @Override
    public int getAlpha() {
        return this.state.paint.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        return this.state.paint.getColorFilter();
    }

    @Override
    public ConstantState getConstantState() {
        return this.state;
    }

    public int getGravityMode() {
        // Keeps just bits 31 and 30; for example flags 0x40000005 give 1073741824.
        return this.state.flags & -1073741824;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(Outline outline) {
        Rect bounds = getBounds();
        // Empty bounds give an empty, fully transparent outline without computing drawRect.
        if (bounds.isEmpty()) {
            outline.setEmpty();
            outline.setAlpha(0.0f);
            return;
        }
        computeDrawRect(bounds, this.drawRect);
        // Paint alpha 0..255 becomes outline alpha 0..1, e.g. 255 gives 1.0.
        outline.setAlpha(((float) getAlpha()) / 255.0f);
        setOutlineRect(outline, this.drawRect);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        TypedArray a = r.obtainAttributes(attrs, ATTRS);
        // The src resource id, or 0 when absent, goes to the subclass before gravity and alpha are
        // read.
        inflateChild(r, parser, attrs, theme, a.getResourceId(1, 0));
        this.state.gravity = a.getInt(0, Gravity.FILL);
        // Rounds to nearest: alpha 0.5 gives 127.5 + 0.5 = 128, and the default 1.0 gives 255.
        this.state.paint.setAlpha((int) ((a.getFloat(2, 1.0f) * 255.0f) + 0.5f));
        DrawableState drawableState = this.state;
        int oldFlags = drawableState.flags;
        int mirrorBits = 0;
        if (ATTRS[3] == android.R.attr.autoMirrored) {
            if (a.getBoolean(3, false)) {
                mirrorBits = 1073741824;
            }
        } else {
            mirrorBits = a.getInt(3, 0);
        }
        // ORed into the existing flags, so inflating can set the mirror bit but never clears bits
        // already present.
        drawableState.flags = mirrorBits | oldFlags;
        a.recycle();
        super.inflate(r, parser, attrs, theme);
    }

    @Override
    public boolean isAutoMirrored() {
        return getGravityMode() != 0;
    }

    @Override
    @SuppressLint("Override")
    public boolean isFilterBitmap() {
        return (this.state.paint.getFlags() & Paint.FILTER_BITMAP_FLAG) != 0;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        // The path is marked stale too only when the paint currently has a shader.
        this.stateFlags |= 1073741824;
        if (this.state.paint.getShader() != null) {
            this.stateFlags |= 536870912;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only on a real change, unlike the color filter, dither and filter setters,
        // which always invalidate.
        if (this.state.paint.getAlpha() != alpha) {
            this.state.paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        // true sets bit 30 alone; either way bit 31 is cleared, because setGravityFlags replaces
        // both top bits.
        setGravityFlags(mirrored ? 1073741824 : 0);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.state.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        this.state.paint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.state.paint.setFilterBitmap(filter);
        invalidateSelf();
    }

    /**
     * Takes the top two bits from flags and keeps the low 30 bits of state.flags. For example, flags
     * = 1073741824 on state.flags 0 gives 1073741824. Invalidates only on a change.
     */
    public void setGravityFlags(int flags) {
        int oldFlags = this.state.flags;
        int newFlags = (flags & -1073741824) | (oldFlags & 1073741823);
        if (oldFlags != newFlags) {
            this.state.flags = newFlags;
            invalidateSelf();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setOutlineRect(Outline outline, RectF rectF) {
        // Edges are cast to int, truncating toward zero, e.g. 10.9 becomes 10.
        outline.setRect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    public abstract void drawShape(Canvas canvas, RectF rectF, Paint paint);

    public final void drawFlipped(Canvas canvas, float dx, float dy, float scale) {
        // The saved count lets restoreToCount undo the translate and scale after this single
        // drawShape call.
        int save = canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, -scale);
        drawShape(canvas, this.drawRect, this.state.paint);
        canvas.restoreToCount(save);
    }

    public abstract void inflateChild(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int resId);

    public final void setShaderEnabled(Shader shader, boolean enabled) {
        if (enabled) {
            // Marking bit 29 makes the next updateShaderAndPath rebuild the path; disabling clears
            // the bit and removes the shader.
            this.stateFlags |= 536870912;
            this.state.paint.setShader(shader);
        } else {
            this.stateFlags &= -536870913;
            this.state.paint.setShader(null);
        }
        invalidateSelf();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void setOutlineShape(Outline outline, float[] radii, Path path, RectF rectF) {
        if (radii == null) {
            outline.setRect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            return;
        }
        // If entries 1 to 7 equal radii[0] a round rect is used: eight 4s give radius 4, while
        // {4,4,8,...} falls back to the path.
        float radius = radii[0];
        if (isUniformRadii(radii, 1, radius)) {
            outline.setRoundRect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom, radius);
        } else {
            outline.setConvexPath(path);
        }
    }

    public final void updateShaderAndPath(Rect bounds, Shader shader, Path path, RectF drawRect) {
        if ((this.stateFlags & 1073741824) != 0) {
            this.stateFlags &= -1073741825;
            int intrinsicWidth = getIntrinsicWidth();
            int intrinsicHeight = getIntrinsicHeight();
            // Besides refreshing drawRect, maps the intrinsic rectangle onto it as the shader's
            // local matrix: 100x50 intrinsic into a 200x100 drawRect scales by 2 on both axes.
            FoodsUtils.applyGravity(this.state.gravity, intrinsicWidth, intrinsicHeight, bounds, drawRect);
            RectF srcRect = (RectF) RectFFactory.instance.get();
            srcRect.set(0.0f, 0.0f, (float) intrinsicWidth, (float) intrinsicHeight);
            Matrix matrix = (Matrix) MatrixFactory.instance.get();
            matrix.setRectToRect(srcRect, drawRect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            // hand the temporaries back to the shared slots if they are empty
            RectFFactory.instance.value.compareAndSet(null, srcRect);
            MatrixFactory.instance.value.compareAndSet(null, matrix);
        }
        // Runs after the rectangle step, so buildPath sees the refreshed drawRect.
        if ((this.stateFlags & 536870912) != 0) {
            this.stateFlags &= -536870913;
            path.rewind();
            buildPath(drawRect, path);
        }
    }

    public static boolean isUniformRadii(float[] radii, int start, float value) {
        // Null or fewer than 8 entries count as uniform; Float.compare treats NaN as equal to NaN
        // and 0.0 as unequal to -0.0.
        if (radii != null && radii.length >= 8) {
            for (; start < 8; start++) {
                if (Float.compare(radii[start], value) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static abstract class DrawableState extends ConstantState {
        public int flags;
        public int gravity;
        public final Paint paint;

        public DrawableState() {
            // 7 combines ANTI_ALIAS_FLAG, FILTER_BITMAP_FLAG and DITHER_FLAG; gravity FILL matches
            // inflate's default.
            paint = new Paint(7);
            gravity = Gravity.FILL;
        }

        public DrawableState(DrawableState other) {
            gravity = other.gravity;
            flags = other.flags;
            // The copy gets its own Paint, so later changes to one state's paint leave the other
            // untouched.
            paint = new Paint(other.paint);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }
}
