package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import app.media.FoodsUtils;

import tv.fun.foods.R;

/**
 * Grid that lets focus leave only upwards and keeps the focused child a margin away from the
 * edges.
 */
public class RecipeGridLayoutManager extends GridLayoutManager {

    public final int margin;

    public RecipeGridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, R.dimen.dimen_130);
    }

    public RecipeGridLayoutManager(Context context, int spanCount, int marginDimenRes) {
        super(context, spanCount);
        margin = context.getResources().getDimensionPixelOffset(marginDimenRes);
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return focusDirection == View.FOCUS_UP ? super.onFocusSearchFailed(focused, focusDirection, recycler, state) : focused;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return FoodsUtils.scrollChildIntoView(parent, child, rect, margin, immediate);
    }
}
