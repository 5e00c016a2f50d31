/*
 * Binds a cover image and a title into a grid item that switches between two title views on focus.
 * Both views get the same text. A focused item shows titleView and zooms in; an unfocused one
 * shows singleTitleView and zooms out.
 */
package app.media;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fun.foods.R;

public class TitleImageHolder
        extends TitleViewHolder
        implements View.OnFocusChangeListener {

    public final TextView titleView;
    public final TextView singleTitleView;
    public final ImageView imageView;

    public TitleImageHolder(View itemView) {
        super(itemView);

        itemView.setOnFocusChangeListener(this);

        imageView = (ImageView) itemView.findViewById(R.id.image);
        titleView = (TextView) itemView.findViewById(R.id.title);
        singleTitleView = (TextView) itemView.findViewById(R.id.single_title);
    }

    @Override
    public void bind(DataMap data) {
        // Stays null when data is null, so the image load below still runs with a null url.
        String coverUrl = null;

        if (data == null) {
            titleView.setText(null);
            singleTitleView.setText(null);
        } else {
            coverUrl = FoodsUtils.getCoverImage(data);

            String title = JsonUtil.asText(data.entries.get("name"), "");

            titleView.setText(title);
            singleTitleView.setText(title);
        }

        // Called on both paths, so null data still reaches the loader together with the
        // placeholder.
        PlayerUtils.loadImageWithTransform(coverUrl,
                R.xml.recipe_params, R.xml.video_binder,
                R.drawable.ic_placeholder, imageView);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // INVISIBLE rather than GONE keeps the hidden view's space, so the layout does not shift
        // when focus changes.
        if (hasFocus) {
            titleView.setVisibility(View.VISIBLE);
            singleTitleView.setVisibility(View.INVISIBLE);
            FoodsUtils.startTaggedAnimator(v, R.animator.zoom_in, true);
        } else {
            titleView.setVisibility(View.INVISIBLE);
            singleTitleView.setVisibility(View.VISIBLE);
            FoodsUtils.startTaggedAnimator(v, R.animator.zoom_out, false);
        }
    }
}
