/*
 * Draws a bitmap clipped to a rectangle with per-corner radii, reusing ShaderBitmapDrawable's
 * shader drawing. setRadii either stores the radii with filtering on or drops them with filtering
 * off. buildPath turns the stored radii into a rounded-rect path, and setOutlineRect passes the
 * same radii and path to setOutlineShape for the outline.
 */
package com.obrilor.graphics.drawable;

import app.media.BaseDrawable;
import app.media.CornerRadiiParser;
import app.media.ShaderBitmapDrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public class RoundedBitmapDrawable extends ShaderBitmapDrawable<RoundedBitmapDrawable.RoundedBitmapDrawableState> {
    @Keep
    public RoundedBitmapDrawable() {
        this(new RoundedBitmapDrawableState((Bitmap) null));
    }

    public RoundedBitmapDrawable(Bitmap bitmap, float[] radii) {
        this(new RoundedBitmapDrawableState(bitmap));
        setRadii(radii);
    }

    public RoundedBitmapDrawable(RoundedBitmapDrawableState s) {
        super(s);
    }

    public void setRadii(float[] radii) {
        // When isUniformRadii reports true for target 0, the radii are dropped. Otherwise the
        // caller's array is stored without copying, so later edits to that array reshape this
        // drawable.
        if (BaseDrawable.isUniformRadii(radii, 0, 0.0F)) {
            state.radii = null;
            setFiltered(false);
        } else {
            state.radii = radii;
            setFiltered(true);
        }
    }

    @Override
    public void buildPath(RectF bounds, Path path) {
        // The radii follow the eight-value layout of Path.addRoundRect, an x and y pair for each
        // corner, going clockwise from top-left.
        path.addRoundRect(bounds, state.radii, Path.Direction.CW);
    }

    @Override
    public void setOutlineRect(Outline outline, RectF bounds) {
        setOutlineShape(outline, state.radii, state.path, bounds);
    }

    public static final class RoundedBitmapDrawableState extends BitmapState {
        public float[] radii;

        public RoundedBitmapDrawableState(Bitmap bitmap) {
            super(bitmap);
        }

        public RoundedBitmapDrawableState(RoundedBitmapDrawableState s) {
            super(s);
            // Cloning gives the copy its own radii array, so editing one drawable's corners after
            // mutate leaves the other unchanged. A null array stays null.
            if (s.radii != null)
                radii = s.radii.clone();
        }

        @Override
        public Drawable newDrawable() {
            return new RoundedBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new RoundedBitmapDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res, Resources.Theme theme) {
            return new RoundedBitmapDrawable(this);
        }
    }

    @Override
    public Drawable mutate() {
        if ((stateFlags & 0x80000000) == 0) {
            stateFlags |= 0x80000000;
            state = new RoundedBitmapDrawableState(state);
        }
        return this;
    }

    @Override
    public void inflateChild(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int density) {
        super.inflateChild(res, parser, attrs, theme, density);
        // Called after super.inflateChild, so the filtering that setRadii picks is the last one
        // applied.
        setRadii(CornerRadiiParser.parseRadii(res, attrs));
    }
}
