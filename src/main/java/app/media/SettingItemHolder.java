/*
 * Binds one settings list item whose view is a TextView. The text and the background come from
 * resource ids in a DataMap, and the view zooms in or out as it gains or loses focus.
 */
package app.media;

import android.view.View;
import android.widget.TextView;

import tv.fun.foods.R;

public final class SettingItemHolder extends TitleViewHolder implements View.OnFocusChangeListener {
    public SettingItemHolder(View itemView) {
        super(itemView);
        // The holder listens to its own view, so onFocusChange below runs whenever this item gains
        // or loses focus.
        itemView.setOnFocusChangeListener(this);
    }

    /**
     * The title and image entries hold resource ids, not text; missing entries give 0.
     */
    @Override
    public void bind(DataMap dataMap) {
        // The item view must be a TextView, or this cast throws ClassCastException.
        TextView textView = (TextView) itemView;
        textView.setText(JsonUtil.asInt(dataMap.entries.get("title"), 0));
        textView.setBackgroundResource(JsonUtil.asInt(dataMap.entries.get("image"), 0));

        // The padding is set after the background because setting a background can replace the
        // view's padding with the drawable's own padding.
        int padding = itemView.getResources().getDimensionPixelOffset(R.dimen.dimen_250);
        itemView.setPadding(padding, 0, 0, 0);
    }

    /**
     * Zooms the item in while it has focus and back out when focus leaves.
     */
    @Override
    public void onFocusChange(View view, boolean isFocused) {
        FoodsUtils.startTaggedAnimator(view,
                isFocused ? R.animator.zoom_in : R.animator.zoom_out, true);
    }
}
