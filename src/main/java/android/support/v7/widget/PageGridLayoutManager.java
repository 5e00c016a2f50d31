/*
 * Adds no behaviour of its own; the constructor goes through the two-argument parent constructor,
 * which applies the default margin dimension.
 */
package android.support.v7.widget;

import android.content.Context;

/**
 * The grid of the list pages: same focus and scroll rules as RecipeGridLayoutManager.
 */
public class PageGridLayoutManager extends RecipeGridLayoutManager {

    public PageGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
