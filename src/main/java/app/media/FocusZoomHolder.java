/*
 * Zooms each item view in when it gains focus and out when it loses focus, by starting a tagged
 * animator on the view.
 */
package app.media;

import android.view.View;

import tv.fun.foods.R;

public final class FocusZoomHolder extends TitleViewHolder implements View.OnFocusChangeListener {
    public FocusZoomHolder(View itemView) {
        super(itemView);
        itemView.setOnFocusChangeListener(this);
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = hasFocus ? R.animator.zoom_in : R.animator.zoom_out;
        FoodsUtils.startTaggedAnimator(v, id, true);
    }

    /**
     * Binds nothing, so the inherited title binding is skipped.
     */
    @Override
    public void bind(DataMap data) { }
}
