/*
 * Grid layout with one horizontal margin, read once in pixels from a dimension resource. The same
 * value serves as extra layout space and as the gap FoodsUtils.scrollChildIntoView keeps between a
 * focused child and the list's padded edges. Focus searches that fail in any direction but up keep
 * the current view.
 */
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

    /**
     * Pixel value from getDimensionPixelOffset, which truncates the dimension to an integer; the
     * field is final and fixed at construction.
     */
    public final int horizontalMargin;

    public RecipeGridLayoutManager(Context context, int spanCount) {
        // Every grid built without an explicit margin, including PageGridLayoutManager, shares the
        // R.dimen.dimen_130 value.
        this(context, spanCount, R.dimen.dimen_130);
    }

    public RecipeGridLayoutManager(Context context, int spanCount, int marginDimenRes) {
        super(context, spanCount);
        horizontalMargin = context.getResources().getDimensionPixelOffset(marginDimenRes);
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only an upward focus search may leave the grid. In other directions focus stays on
        // the current item instead of escaping.
        return focusDirection == View.FOCUS_UP ? super.onFocusSearchFailed(focused, focusDirection, recycler, state) : focused;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // The margin past the edge: when the rows end at the edge, the next focusable row is laid
        // out too, even behind a title row, so a focus search finds it.
        return horizontalMargin;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        // Scrolls so the focused child stays inside the horizontal margin.
        return FoodsUtils.scrollChildIntoView(parent, child, rect, horizontalMargin, immediate);
    }
}
