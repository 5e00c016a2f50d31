/*
 * Wraps a GIFImage in a drawable whose constant state can be shared between drawable instances,
 * with the animation handling left to BaseGifDrawable. GIFDrawableState holds the image, and each
 * of its newDrawable overloads builds a drawable over that same state object.
 */
package com.obrilor.graphics.drawable;

import app.media.BaseGifDrawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;

import com.obrilor.graphics.GIFImage;

public class GIFDrawable extends BaseGifDrawable<GIFDrawable.GIFDrawableState> {
    @Keep
    public GIFDrawable() {
        this(new GIFDrawableState((GIFImage)null));
    }

    public GIFDrawable(GIFImage gif) {
        this(new GIFDrawableState(gif));
    }

    public GIFDrawable(GIFDrawableState s) {
        super(s);
    }

    @Override
    public Drawable mutate() {
        // Copies the state only on the first mutate call. The top bit of stateFlags records that
        // the copy happened, so later calls return this without copying again.
        if ((stateFlags&0x80000000)==0) {
            stateFlags |= 0x80000000;
            state = new GIFDrawableState(state);
        }
        return this;
    }

    public static final class GIFDrawableState extends GifState {
        public GIFDrawableState(GIFImage gif) {
            super(gif);
        }

        public GIFDrawableState(GIFDrawableState s) {
            super(s);
        }

        @Override
        public Drawable newDrawable() {
            return new GIFDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new GIFDrawable(this);
        }

        @Override
        public Drawable newDrawable(Resources res, Resources.Theme theme) {
            return new GIFDrawable(this);
        }
    }
}
