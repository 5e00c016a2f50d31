/*
 * Binds like VideoItemHolder but uses the regular-size zoom animators, not the large ones, on
 * focus change.
 */
package app.media;

import android.view.View;

import tv.fun.foods.R;

public final class ZoomFocusHolder extends VideoItemHolder {

    public ZoomFocusHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        FoodsUtils.startTaggedAnimator(v,
                hasFocus ? R.animator.zoom_in : R.animator.zoom_out, hasFocus);
    }
}
