/*
 * Plays a GIFImage clipped to a rectangle with per-corner radii, drawn through ShaderGifDrawable's
 * shader. Radii reach the state from setRadii or inflateChild, buildPath turns them into a
 * rounded-rect path, and setOutlineRect passes them with state.path to setOutlineShape.
 * RoundedGIFDrawableState is shared by every drawable its newDrawable overloads create, and it
 * ignores the resources and theme, until mutate copies it.
 */
package com.obrilor.graphics.drawable;

import app.media.BaseDrawable;
import app.media.CornerRadiiParser;
import app.media.ShaderGifDrawable;

import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.obrilor.graphics.GIFImage;

import org.xmlpull.v1.XmlPullParser;

public class RoundedGIFDrawable extends ShaderGifDrawable<RoundedGIFDrawable.RoundedGIFDrawableState> {
    @Keep
    public RoundedGIFDrawable() {
        // @Keep keeps this constructor through code shrinking. It starts with no image and no
        // radii until inflateChild or setRadii supplies them.
        this(new RoundedGIFDrawableState((GIFImage) null));
    }

    public RoundedGIFDrawable(RoundedGIFDrawableState s) {
        super(s);
    }

    public void setRadii(float[] radii) {
        // Radii judged uniform at 0 are stored as null with setFiltered(false). Any other array is
        // kept by reference, so later edits by the caller reshape this drawable.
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
        path.addRoundRect(bounds, state.radii, Path.Direction.CW);
    }

    @Override
    public void setOutlineRect(Outline outline, RectF bounds) {
        setOutlineShape(outline, state.radii, state.path, bounds);
    }

    public static final class RoundedGIFDrawableState extends ShaderGifDrawable.ShaderState {
        public float[] radii;

        public RoundedGIFDrawableState(GIFImage gif) {
            super(gif);
        }

        public RoundedGIFDrawableState(RoundedGIFDrawableState s) {
            super(s);
            // A cloned radii array keeps a mutated drawable's corners independent of the drawable
            // it was copied from.
            if (s.radii != null)
                radii = s.radii.clone();
        }

        @Override
        public Drawable newDrawable() {
            return new RoundedGIFDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new RoundedGIFDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res, Resources.Theme theme) {
            return new RoundedGIFDrawable(this);
        }
    }

    @Override
    public Drawable mutate() {
        // Copies only on the first call. After that the top bit of stateFlags is set and the state
        // is already private to this drawable.
        if ((stateFlags & 0x80000000) == 0) {
            stateFlags |= 0x80000000;
            state = new RoundedGIFDrawableState(state);
        }
        return this;
    }

    @Override
    public void inflateChild(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int density) {
        super.inflateChild(res, parser, attrs, theme, density);
        // Runs after super.inflateChild, so the filtering that setRadii picks from the parsed
        // radii is the last one applied.
        setRadii(CornerRadiiParser.parseRadii(res, attrs));
    }
}
