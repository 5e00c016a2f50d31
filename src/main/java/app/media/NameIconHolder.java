/*
 * Binds a name and an icon from a DataMap into a list item and animates the item on focus. A
 * focused item grows and its name scrolls as a marquee; when focus leaves, the item shrinks and
 * the name is no longer ellipsized.
 */
package app.media;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.fun.foods.R;

public final class NameIconHolder extends TitleViewHolder implements
        View.OnFocusChangeListener {

    public final TextView nameText;
    public final ImageView iconImage;

    public NameIconHolder(View itemView) {
        super(itemView);

        nameText = (TextView) itemView.findViewById(R.id.name);
        iconImage = (ImageView) itemView.findViewById(R.id.icon);
        itemView.setOnFocusChangeListener(this);
    }

    @Override
    public void bind(DataMap data) {
        // Null data leaves both values null, which clears the text and passes a null url along
        // with the placeholder.
        String url = null;
        String name = null;

        if (data != null) {
            url = JsonUtil.asText(data.entries.get("img"), null);
            // A missing name becomes empty text, while a missing img stays null.
            name = JsonUtil.asText(data.entries.get("name"), "");
        }

        nameText.setText(name);
        PlayerUtils.loadImage(url, R.drawable.ic_anchor_placeholder, iconImage);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Selecting the item also selects its children, which TextView needs before its marquee
        // will run.
        v.setSelected(hasFocus);

        if (hasFocus) {
            nameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            FoodsUtils.loadTaggedAnimator(v, R.animator.zoom_in_large).start();
        } else {
            nameText.setEllipsize(null);

            FoodsUtils.loadTaggedAnimator(v, R.animator.zoom_out_large).start();
        }
    }
}
