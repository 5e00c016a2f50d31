/*
 * Maps each RecyclerView scroll state onto the default loader's two modes: dragging and settling
 * both count as loading, and only SCROLL_STATE_IDLE sets it idle.
 */
package android.support.v7.widget;

import app.media.BaseTaskLoader;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

/**
 * Holds the default image loader in its loading state while a list scrolls, and sets it idle
 * when the list stops, so decoding waits out flings.
 */
public class OnContentScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Looked up again on every state change, so a loader that is not registered under
        // R.xml.default_loader makes the listener do nothing.
        BaseTaskLoader loader = FoodsModule.instance.imageLoader.loaders.get(R.xml.default_loader, null);
        if (loader == null) return;
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            loader.setLoading();
        } else {
            loader.setIdle();
        }
    }
}
