/*
 * Reuses the history grid for the favourite table. Changing table() also changes the refresh
 * broadcast the adapter listens for and the table deleteRow removes rows from; createCursor swaps
 * in the favourites query.
 */
package tv.fun.foods.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import app.media.FoodsUtils;

/**
 * The favourites page of HistoryActivity: videos and recipes.
 */
public class FavoriteListLayout extends HistoryListLayout {

    public FavoriteListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String table() {
        return "favorite";
    }

    @Override
    public Cursor createCursor() {
        return FoodsUtils.queryFavorites(0);
    }
}
