/*
 * Binds one video entry to a card view and changes its look on focus. The same title text goes
 * into two views, and focus decides which one shows. Focus also shows the icon and runs a zoom
 * animator on the item view.
 */
package app.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fun.foods.R;

public final class VideoViewHolder extends TitleViewHolder implements View.OnFocusChangeListener {
    public final View iconView;
    public final ImageView imageView;
    public final TextView titleView;
    public final TextView durationView;
    public final TextView singleTitleView;

    public VideoViewHolder(View itemView) {
        super(itemView);
        itemView.setOnFocusChangeListener(this);
        iconView = itemView.findViewById(R.id.icon);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        titleView = (TextView) itemView.findViewById(R.id.title);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        singleTitleView = (TextView) itemView.findViewById(R.id.single_title);
    }

    @Override
    public void bind(DataMap data) {
        String url;
        // Null data clears both titles and hides the icon and duration. The image load below still
        // runs, with a null url.
        if (data == null) {
            url = null;
            titleView.setText(null);
            singleTitleView.setText(null);
            iconView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
        } else {
            url = FoodsUtils.getCoverImage(data);
            // A missing name becomes an empty title, set on both views so either can be shown.
            String title = JsonUtil.asText(data.entries.get("name"), "");
            titleView.setText(title);
            singleTitleView.setText(title);
            durationView.setText(JsonUtil.asText(data.entries.get("duration"), ""));
            durationView.setVisibility(View.VISIBLE);
        }
        PlayerUtils.loadImageWithTransform(url, R.xml.video_params, R.xml.video_binder, R.drawable.ic_placeholder, this.imageView);
    }

    @Override
    public void onFocusChange(View itemView, boolean hasFocus) {
        // Titles switch with INVISIBLE, which keeps each one's layout space so swapping does not
        // shift the card. The icon uses GONE instead.
        if (hasFocus) {
            iconView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            singleTitleView.setVisibility(View.INVISIBLE);
            FoodsUtils.startTaggedAnimator(itemView, R.animator.zoom_in, true);
        } else {
            iconView.setVisibility(View.GONE);
            titleView.setVisibility(View.INVISIBLE);
            singleTitleView.setVisibility(View.VISIBLE);
            FoodsUtils.startTaggedAnimator(itemView, R.animator.zoom_out, false);
        }
    }
}
