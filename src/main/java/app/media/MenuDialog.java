/*
 * Shows a menu in a dialog with a fixed style and forwards item clicks to an optional listener.
 * items must be set before the dialog is first created, because onCreate fills the MenuView from
 * it and gives the dialog itself as the click handler. onClick expects each clicked view's tag to
 * hold its MenuItem.
 */
package app.media;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import tv.fun.foods.R;
import tv.fun.foods.menu.MenuView;

public class MenuDialog extends Dialog implements View.OnClickListener {
    public interface OnItemClickListener {

        void onItemClick(DialogInterface dialog, MenuView.MenuItem item, View view);
    }

    public final Typeface typeface;
    public List<? extends MenuView.MenuItem> items;
    public OnItemClickListener listener;

    public MenuDialog(Context context, Typeface typeface)
    {
        super(context, R.style.MenuDialogStyle);
        this.typeface = typeface;

    }

    @Override
    public void onClick(View view) {
        OnItemClickListener l = listener;
        // Clicks are ignored while no listener is set.
        if (l != null) {
            l.onItemClick(this, (MenuView.MenuItem) view.getTag(), view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_view);
        if (items != null)
            ((MenuView)findViewById(R.id.foods_menu)).populate(items, typeface, this);
    }
}
