/*
 * Shows one menu entry described by a MenuView.MenuItem: bind tags the view with the item, adopts
 * the item's view id and fills the icon and label text children found in the inflated layout.
 */
package tv.fun.foods.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fun.foods.R;

public class MenuItemView extends LinearLayout {

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuItemView(Context context) {
        super(context);
    }

    /**
     * Must run after inflation, since menu_icon and menu_text are looked up as existing children;
     * the tag lets code holding only the view get the item back through getTag().
     */
    public void bind(MenuView.MenuItem item, Typeface iconFont) {
        setTag(item);
        setId(item.viewId);
        TextView iconView = (TextView) findViewById(R.id.menu_icon);
        iconView.setText(item.iconText);
        iconView.setTypeface(iconFont);
        TextView labelView = (TextView) findViewById(R.id.menu_text);
        labelView.setText(item.labelText);
    }
}
