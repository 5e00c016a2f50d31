/*
 * Frame layout whose second child is a RecyclerView. After inflation that child is set up with no
 * item animations, a fixed size and a focus-aware drawing order. bind stores the extras and
 * attaches a content scroll listener.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RecyclerFrameLayout extends FrameLayout {

    public RecyclerView recyclerView;
    public ContentValues extras;

    public RecyclerFrameLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void bind(DataLoader<String, DataMap> loader, ContentValues extras, String url) {
        this.extras = extras;
        // Each call adds another listener; earlier ones stay attached.
        recyclerView.addOnScrollListener(new OnContentScrollListener());
    }

    //-----------------------------------------------------
    // Life cycle
    //-----------------------------------------------------

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The layout must place a RecyclerView at child index 1; anything else there makes this
        // setup fail.
        recyclerView = (RecyclerView) getChildAt(1);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        FoodsUtils.setFocusedChildDrawingOrder(recyclerView);
    }

    public RecyclerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void scrollToTop() {
        // Jumps to the top without animating.
        recyclerView.scrollToPosition(0);
    }

}
