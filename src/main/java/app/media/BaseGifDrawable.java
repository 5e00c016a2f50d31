/*
 * Animates a decoded GIF by drawing one frame per draw pass and posting itself as a Runnable to
 * move on to the next frame. drawShape renders frameIndex into the state's bitmap and, while
 * running, schedules run after that frame's delay; run advances the index and invalidates, which
 * brings the next draw. start, stop and setVisible switch the running bit in the per-drawable
 * stateFlags, while the one-shot and auto-start options live in the shared state's flags, which
 * inflateChild sets from XML.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.obrilor.graphics.GIFImage;
import com.obrilor.util.FileUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

// Drawable flags: 0x4000000 = running, 0x8000000 = next frame scheduled.
// State flags: 0x4000000 = one-shot, 0x8000000 = auto-start.
public abstract class BaseGifDrawable<T extends BaseGifDrawable.GifState> extends BaseDrawable<T> implements Runnable, Animatable {
    /**
     * Order matters: inflateChild reads index 0 as one-shot and index 1 as auto-start.
     */
    public static final int[] stateAttrs = {android.R.attr.oneshot, android.R.attr.autoStart};
    /**
     * Frame to draw next; start resets it to 0 and run advances it, wrapping after the last frame.
     */
    public int frameIndex;

    public BaseGifDrawable(T state) {
        super(state);
    }

    @Override // app.media.BaseDrawable
    public void drawShape(Canvas canvas, RectF bounds, Paint paint) {
        Bitmap frame = this.state.frameBitmap;
        // If the frame can't be rendered, nothing is drawn and no next frame is scheduled, so the
        // animation waits until something else invalidates it.
        if (!this.state.gifImage.renderFrame(frame, this.frameIndex)) {
            return;
        }
        drawFrame(canvas, this.frameIndex, frame, bounds, paint);
        if (isRunning()) {
            // A one-shot animation stops on its last frame: the running bit is cleared and the
            // pending run is removed, so that frame stays on screen.
            if (isOneShot() && this.frameIndex == this.state.gifImage.getFrameCount() - 1) {
                this.stateFlags &= -67108865;
                Drawable.Callback callback = getCallback();
                if (callback != null) {
                    callback.invalidateDrawable(this);
                    callback.unscheduleDrawable(this, this);
                    return;
                }
                return;
            }
            // Several draws can happen before a frame is due; the scheduled bit lets only the
            // first of them post run.
            if ((this.stateFlags & 134217728) == 0) {
                this.stateFlags |= 134217728;
                // For example, with a frame delay of 100 the next run is posted for 100 ms after
                // the current uptime.
                long delay = SystemClock.uptimeMillis() + ((long) this.state.gifImage.getFrameDelay(this.frameIndex));
                scheduleSelf(this, delay);
            }
        }
    }

    public boolean isAutoStart() {
        return (this.state.flags & 134217728) != 0;
    }

    public boolean isOneShot() {
        return (this.state.flags & 67108864) != 0;
    }

    public void drawFrame(Canvas canvas, int frame, Bitmap bitmap, RectF bounds, Paint paint) {
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    @Override // app.media.BaseDrawable, android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return this.state.gifImage.height;
    }

    @Override // app.media.BaseDrawable, android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return this.state.gifImage.width;
    }

    @Override // app.media.BaseDrawable, android.graphics.drawable.Drawable
    public int getMinimumHeight() {
        return this.state.gifImage.height;
    }

    @Override // app.media.BaseDrawable, android.graphics.drawable.Drawable
    public int getMinimumWidth() {
        return this.state.gifImage.width;
    }

    @Override // android.graphics.drawable.Animatable
    public boolean isRunning() {
        return (this.stateFlags & 67108864) != 0;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.stateFlags &= -134217729;
        // Wraps to the first frame: with 3 frames, index 2 becomes 0.
        this.frameIndex = (this.frameIndex + 1) % this.state.gifImage.getFrameCount();
        invalidateSelf();
    }

    @Override // app.media.BaseDrawable, android.graphics.drawable.Drawable
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible) {
            if (isAutoStart()) {
                start();
            }
        } else {
            stop();
        }
        return changed;
    }

    @Override // android.graphics.drawable.Animatable
    public void start() {
        // An image with one frame or none never enters the running state.
        if (!isRunning() && this.state.gifImage.getFrameCount() > 1) {
            this.stateFlags |= 67108864;
            // stop unschedules run but leaves the scheduled bit set, so it is cleared here, or
            // drawShape would never post run again.
            this.stateFlags &= -134217729;
            this.frameIndex = 0;
            invalidateSelf();
        }
    }

    @Override // android.graphics.drawable.Animatable
    public void stop() {
        if (isRunning()) {
            this.stateFlags &= -67108865;
            Drawable.Callback callback = getCallback();
            if (callback != null) {
                callback.invalidateDrawable(this);
                callback.unscheduleDrawable(this, this);
            }
        }
    }

    @Override // app.media.BaseDrawable
    @SuppressLint("ResourceType")
    public void inflateChild(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme, int resid) {
        TypedArray arr = resources.obtainAttributes(attrs, stateAttrs);
        // One-shot is only ever turned on here, never cleared, so a value already in the state
        // stays.
        if (arr.getBoolean(0, false)) {
            this.state.flags |= 67108864;
        }
        InputStream stream = resources.openRawResource(resid);
        GIFImage image;
        try {
            image = GIFImage.decode(stream, null);
        } finally {
            FileUtils.closeQuietly(stream);
        }
        // setImage ignores a null image and keeps any earlier image and bitmap.
        this.state.setImage(image);
        // Auto-start defaults to on when the attribute is absent, and the bit is set or cleared
        // either way.
        if (arr.getBoolean(1, true)) {
            this.state.flags |= 134217728;
        } else {
            this.state.flags &= -134217729;
        }
        arr.recycle();
    }

    public static abstract class GifState extends DrawableState {
        public Bitmap frameBitmap;
        public GIFImage gifImage;

        public GifState(GifState gifState) {
            super(gifState);
            this.gifImage = gifState.gifImage;
            // The decoded image is shared with the copied state, but each copy gets its own frame
            // bitmap, so drawables showing different frames don't overwrite each other's pixels.
            this.frameBitmap = gifState.gifImage.createBitmap();
        }

        public GifState(GIFImage gifImage) {
            setImage(gifImage);
            // Replaces any flags, leaving only auto-start on.
            this.flags = 134217728;
        }

        public void setImage(GIFImage gifImage) {
            if (gifImage != null) {
                this.gifImage = gifImage;
                this.frameBitmap = gifImage.createBitmap();
            }
        }
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
