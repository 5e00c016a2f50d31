/*
 * Lists subscribed anchors by reusing the history grid with the subscribe table, and opens the
 * anchor's page on click.
 */
package tv.fun.foods.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;

import app.media.PlayerUtils;
import tv.fun.foods.FoodsModule;

/**
 * The subscriptions page of HistoryActivity: the subscribed anchors.
 */
public class SubscribeListLayout extends HistoryListLayout {

    public SubscribeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String table() {
        return "subscribe";
    }

    /**
     * Rows come straight from SQL, sorted by _id descending so the newest subscription comes
     * first. The columns keep the positions that open and the grid read by index: anchor_id is
     * column 1 and source is column 4.
     */
    @Override
    public Cursor createCursor() {
        // The list reads a duration column, which subscriptions have not: it stays empty.
        return FoodsModule.instance.database.getReadableDatabase().rawQuery(
                "SELECT _id, anchor_id, name, img, source, '' FROM subscribe ORDER BY _id DESC", null);
    }

    @Override
    public void open(Cursor cursor, int position) {
        PlayerUtils.openAnchorDetail(getContext(), cursor.getString(1), values, position);
    }
}
