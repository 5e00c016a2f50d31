/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds, using the shader-based
 * drawing in ShaderBitmapDrawable. buildPath supplies the oval path, drawShape paints state.path,
 * and setOutlineRect gives the view outline the same oval. The nested state holds the bitmap and
 * is shared by every drawable made from it until mutate copies it.
 */
package com.obrilor.graphics.drawable;

import app.media.ShaderBitmapDrawable;

import android.annotation.TargetApi;
import android.content.res.Resources;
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

public class OvalBitmapDrawable extends ShaderBitmapDrawable<OvalBitmapDrawable.OvalBitmapDrawableState> {
    @Keep
    public OvalBitmapDrawable() {
        this(new OvalBitmapDrawableState((Bitmap) null));
    }

    public OvalBitmapDrawable(Bitmap bitmap) {
        this(new OvalBitmapDrawableState(bitmap));
        setFiltered(true);
    }

    public OvalBitmapDrawable(OvalBitmapDrawableState s) {
        super(s);
    }

    @Override
    public void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        canvas.drawPath(state.path, paint);
    }

    @Override
    public void buildPath(RectF bounds, Path path) {
        // For bounds that are not square the oval is an ellipse, so bounds of 100 by 60 give a
        // shape 100 wide and 60 tall.
        path.addOval(bounds, Path.Direction.CW);
    }

    @TargetApi(21)
    @Override
    public void setOutlineRect(Outline outline, RectF bounds) {
        // The float bounds are truncated to int, so a left edge of 10.7 becomes 10.
        outline.setOval((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom);
    }

    public static final class OvalBitmapDrawableState extends BitmapState {
        public OvalBitmapDrawableState(Bitmap bitmap) {
            super(bitmap);
        }

        public OvalBitmapDrawableState(OvalBitmapDrawableState s) {
            super(s);
        }

        @Override
        public Drawable newDrawable() {
            return new OvalBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new OvalBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res, Resources.Theme theme) {
            return new OvalBitmapDrawable(this);
        }
    }

    @Override
    public Drawable mutate() {
        if ((stateFlags & 0x80000000) == 0) {
            stateFlags |= 0x80000000;
            state = new OvalBitmapDrawableState(state);
        }
        return this;
    }

    @Override
    public void inflateChild(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int density) {
        super.inflateChild(res, parser, attrs, theme, density);
        // This runs after the superclass inflation, so filtering ends up on whatever the inflated
        // attributes set.
        setFiltered(true);
    }
}
