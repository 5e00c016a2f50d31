/*
 * Binds a data map's name and icon to a small card, and zooms the card in or out as it gains or
 * loses focus.
 */
package app.media;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fun.foods.R;

public class SmallCardViewHolder extends TitleViewHolder implements View.OnFocusChangeListener {

    public final ImageView poster;
    public final TextView title;

    public SmallCardViewHolder(View itemView) {
        super(itemView);
        itemView.setOnFocusChangeListener(this);
        this.poster = (ImageView) itemView.findViewById(R.id.image);
        this.title = (TextView) itemView.findViewById(R.id.title);
    }

    @Override // app.media.DataViewHolder
    public void bind(DataMap voddata) {
        this.title.setText(JsonUtil.asText(voddata.entries.get("name"), ""));
        // A missing icon passes null to the loader, along with the placeholder resource.
        PlayerUtils.loadImageWithTransform(JsonUtil.asText(voddata.entries.get("icon"), null), R.xml.recipe_params_small, R.xml.video_binder, R.drawable.ic_placeholder_small, this.poster);
    }

    @Override // android.view.View.OnFocusChangeListener
    public void onFocusChange(View v, boolean hasFocus) {
        int animResId;
        // Selecting the card also selects its children, which lets the title's marquee scroll
        // while the card has focus.
        v.setSelected(hasFocus);
        if (hasFocus) {
            this.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            animResId = R.animator.zoom_in_large;
        } else {
            // Dropping the ellipsize mode on focus loss ends the marquee.
            this.title.setEllipsize(null);
            animResId = R.animator.zoom_out_large;
        }
        FoodsUtils.startTaggedAnimator(v, animResId, hasFocus);
    }
}
