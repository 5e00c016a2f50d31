/*
 * Binds a thumbnail into the item view and zooms the item to the large size on focus, then back
 * when focus leaves.
 */
package app.media;

import android.view.View;

import tv.fun.foods.R;

public class VideoItemHolder extends TitleViewHolder implements View.OnFocusChangeListener {

    public VideoItemHolder(View itemView) {
        super(itemView);

        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void bind(DataMap data) {

        // Needs non-null data, since data.entries is read without a check.
        String url = JsonUtil.asText(data.entries.get("img"), null);

        // The image goes into itemView itself, not into a child ImageView.
        PlayerUtils.loadImageWithTransform(url, R.xml.video_params, R.xml.round_binder,
                R.drawable.ic_placeholder, itemView);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        FoodsUtils.startTaggedAnimator(v,
                hasFocus ? R.animator.zoom_in_large : R.animator.zoom_out_large, hasFocus);
    }
}
