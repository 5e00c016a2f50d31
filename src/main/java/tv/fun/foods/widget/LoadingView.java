/*
 * Shows a frame animation as its background only after it has been visible for 500 ms, so brief
 * loads show nothing. Hiding cancels the pending start and drops the background.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tv.fun.foods.R;

public class LoadingView extends View implements Runnable {

    public boolean hidden;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final void removeFromParent() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void run() {
        // The flag is cleared on show and set on hide, so a run that fires after a hide starts no
        // animation.
        if (hidden == false) {
            Resources res = getResources();
            AnimationDrawable animation = (AnimationDrawable) res.getDrawable(R.drawable.loading);
            setBackground(animation);
            animation.start();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeated calls with the same value return early, so they neither restart the delay nor
        // clear the animation. A view that starts out visible from its layout gets no animation
        // until it is hidden and shown again.
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            hidden = false;
            // Show the animation only if loading lasts longer than a moment
            postDelayed(this, 500);
        } else {
            hidden = true;
            removeCallbacks(this);
            setBackground(null);
        }
    }
}
