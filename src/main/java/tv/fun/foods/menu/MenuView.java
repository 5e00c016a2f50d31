/*
 * Builds a menu of focusable entries from a list of MenuItem descriptors. populate clears the
 * current children, inflates one MenuItemView per descriptor from the menu_item layout, binds it
 * with the shared icon font and gives every entry the same click listener. The menu registers
 * itself as each entry's focus listener, so a focus change animates the icon of the entry that
 * gained or lost focus.
 */
package tv.fun.foods.menu;

import app.media.FoodsUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import tv.fun.foods.R;

public class MenuView extends LinearLayout implements View.OnFocusChangeListener {

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void populate(List<? extends MenuItem> menu, Typeface iconFont, OnClickListener itemClickListener) {
        // Clearing first makes a repeated call replace the entries instead of appending; an empty
        // list leaves the menu with no children.
        removeAllViewsInLayout();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int index = 0, count = menu.size(); index < count; ++index) {
            // Inflating with attachToRoot false takes this view's layout params but leaves adding
            // to addView after binding; the cast requires menu_item's root to be a MenuItemView.
            MenuItemView menuItem = (MenuItemView) inflater.inflate(R.layout.menu_item, this, false);
            menuItem.bind(menu.get(index), iconFont);
            menuItem.setOnClickListener(itemClickListener);
            menuItem.setOnFocusChangeListener(this);
            addView(menuItem);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The icon is looked up inside the entry that changed focus, not in the whole menu.
        View iconView = view.findViewById(R.id.menu_icon);
        FoodsUtils.loadTaggedAnimator(iconView, hasFocus? R.animator.zoom_in_large: R.animator.zoom_out_large).start();
    }


    /**
     * Immutable entry descriptor: both texts are resolved from resources once, in the constructor,
     * and viewId becomes the entry view's id.
     */
    public static class MenuItem {

        public final int viewId;
        public final CharSequence iconText;
        public final CharSequence labelText;

        public MenuItem(Resources resources, int viewId, int iconResId, int labelResId) {
            this.viewId = viewId;
            this.iconText = resources.getText(iconResId);
            this.labelText = resources.getText(labelResId);
        }
    }
}
