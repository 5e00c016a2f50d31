/*
 * Focuses the view at a layout position, re-posting itself to the main thread while that view
 * doesn't exist yet.
 */
package app.media;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class FocusRetryTask implements Runnable {
    public final RecyclerView.LayoutManager layoutManager;
    public final int position;
    public int retriesLeft = 3;

    public FocusRetryTask(RecyclerView.LayoutManager layoutManager, int position) {
        this.layoutManager = layoutManager;
        this.position = position;
    }

    @Override // java.lang.Runnable
    public void run() {
        View child = this.layoutManager.findViewByPosition(this.position);
        if (child != null) {
            child.requestFocus();
        } else if (--this.retriesLeft > 0) {
            // Three attempts in all: retriesLeft goes 3 to 2 to 1 with a re-post each time, and
            // the third miss reaches 0 and gives up.
            MainThreadHandler.instance.post(this);
        }
    }
}
