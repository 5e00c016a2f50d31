/*
 * Draws one frame of an AnimationDrawable inside text and animates it through the host view. draw
 * paints frame frameIndex, then, while the view is attached and nothing is pending, posts run
 * after that frame's duration. run advances the index and invalidates the view, which leads to the
 * next draw.
 */
package app.media;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class AnimatedViewDrawable extends DrawableSpan implements Runnable {
    /**
     * Held weakly so a pending post does not keep the view alive; a cleared or detached view stops
     * the animation.
     */
    public final WeakReference<View> viewRef;

    public boolean scheduled;
    public int frameIndex;

    public AnimatedViewDrawable(View view, int id) {
        super((AnimationDrawable) view.getResources().getDrawable(id));

        this.viewRef = new WeakReference<View>(view);
    }

    public final View getAttachedView() {
        View view = viewRef.get();

        return view != null && view.getParent() != null ? view : null;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        AnimationDrawable drawable = (AnimationDrawable) this.drawable;

        drawCentered(canvas, drawable.getFrame(frameIndex), (int) x, top, bottom);

        View view = getAttachedView();

        // The scheduled flag allows only one pending post, since draw may run again before run
        // fires.
        if (view != null && !scheduled) {
            scheduled = true;
            view.postDelayed(this, drawable.getDuration(frameIndex));
        }
    }

    @Override
    public void run() {
        View view = getAttachedView();
        scheduled = false;

        if (view != null) {
            // Wraps past the last frame: with 4 frames, index 3 becomes 0.
            frameIndex = (frameIndex + 1) % ((AnimationDrawable) drawable).getNumberOfFrames();

            view.invalidate();
        }
    }
}
