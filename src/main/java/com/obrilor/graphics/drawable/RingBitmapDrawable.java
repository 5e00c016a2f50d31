/*
 * Draws a bitmap clipped to a ring: an oval that fills the bounds, with a centred circular hole of
 * radius state.radius. The radius is read as a dimension in inflateChild or comes from a state
 * built in code, and the default constructor's null bitmap and radius 0 give a plain oval.
 * buildPath makes the shape, drawShape paints state.path, and the outline stays a full oval with
 * the hole included.
 */
package com.obrilor.graphics.drawable;

import app.media.CornerRadiiParser;
import app.media.ShaderBitmapDrawable;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public class RingBitmapDrawable extends ShaderBitmapDrawable<RingBitmapDrawable.RingBitmapDrawableState> {
    @Keep
    public RingBitmapDrawable() {
        this(new RingBitmapDrawableState(null, 0));
    }

    public RingBitmapDrawable(RingBitmapDrawableState s) {
        super(s);
    }

    @Override
    public void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawPath(state.path, paint);
    }

    @Override
    public void buildPath(RectF bounds, Path path) {
        // even-odd fill: the inner circle cuts a hole into the oval
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addOval(bounds, Path.Direction.CW);
        // The hole must fit inside half the smaller side. For bounds of 100 by 80, minRadius is
        // 40, so a radius of 30 cuts a hole, while 0, or 40 and above, leave a solid oval.
        float minRadius = Math.min(bounds.width(), bounds.height()) * .5f;
        if (Float.compare(state.radius, 0) > 0 && Float.compare(state.radius, minRadius) < 0)
            path.addCircle(bounds.centerX(), bounds.centerY(), state.radius, Path.Direction.CW);
    }

    @TargetApi(21)
    @Override
    public void setOutlineRect(Outline outline, RectF bounds) {
        outline.setOval((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom);
    }

    public static final class RingBitmapDrawableState extends BitmapState {
        public float radius;

        public RingBitmapDrawableState(Bitmap bitmap, float radius) {
            super(bitmap);
            this.radius = radius;
        }

        /**
         * Copies radius so that a mutated drawable keeps the same ring until its own state is
         * changed.
         */
        public RingBitmapDrawableState(RingBitmapDrawableState s) {
            super(s);
            radius = s.radius;
        }

        @Override
        public Drawable newDrawable() {
            return new RingBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new RingBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res, Resources.Theme theme) {
            return new RingBitmapDrawable(this);
        }
    }

    @Override
    public Drawable mutate() {
        if ((stateFlags & 0x80000000) == 0) {
            stateFlags |= 0x80000000;
            // After this copy, changing state.radius affects only this drawable and not the others
            // built from the shared state.
            state = new RingBitmapDrawableState(state);
        }
        return this;
    }

    @Override
    public void inflateChild(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int density) {
        super.inflateChild(res, parser, attrs, theme, density);
        RingBitmapDrawableState s = state;
        // Index 0 of CornerRadiiParser.ATTRS is read as the hole radius. It defaults to 0, which
        // gives no hole.
        TypedArray a = res.obtainAttributes(attrs, CornerRadiiParser.ATTRS);
        s.radius = a.getDimension(0, 0);
        a.recycle();
        setFiltered(true);
    }
}
