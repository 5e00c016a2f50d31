/*
 * Shows the rows of a local table in a paged grid of four columns and opens a detail page for the
 * clicked row. table() feeds both the broadcast action that refreshes the adapter and the table
 * that deleteRow deletes from, so a subclass that overrides it must also override createCursor to
 * match. A click maps the view to its adapter position, fetches the cursor there and hands it to
 * open.
 */
package tv.fun.foods.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.PageGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.media.FoodListLayout;
import app.media.FoodsUtils;
import app.media.PlayerUtils;
import tv.fun.foods.FoodsModule;

/**
 * The history page of HistoryActivity: a grid of the rows of its table, newest first.
 */
public class HistoryListLayout extends FoodListLayout {

    public HistoryListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String table() {
        return "history";
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        recyclerView.setLayoutManager(new PageGridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adapter = new FoodCursorAdapter());
        // The action is "foods.db." plus the table name, such as "foods.db.history", the same
        // actions the database tests listen for.
        adapter.registerReceiver(getContext(), "foods.db." + table());
    }

    @Override
    public Cursor createCursor() {
        return FoodsUtils.queryHistory(0);
    }

    @Override
    public void deleteRow(long rowId) {
        FoodsModule.instance.database.deleteRowSafe(table(), rowId);
    }

    @Override
    public void setupEmptyView(TextView emptyView) {
    }

    @Override
    public void onClick(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        Cursor cursor = adapter.getCursorAt(position);
        // A null cursor means getCursorAt has no row for that position, and the click is then
        // ignored.
        if (cursor != null) {
            open(cursor, position);
        }
    }

    /**
     * Opens the row's video, or its recipe when the source is 1.
     */
    public void open(Cursor cursor, int position) {
        // Column 4 holds the source. Only 0 opens the video, with column 1 read as a string id;
        // any other value opens the recipe, with column 1 read as an int.
        if (cursor.getInt(4) == 0) {
            PlayerUtils.openVideoDetail(getContext(), cursor.getString(1), values, position);
        } else {
            PlayerUtils.openRecipeDetail(getContext(), cursor.getInt(1), values, position);
        }
    }
}
