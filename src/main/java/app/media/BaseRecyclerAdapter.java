/*
 * Adapter base that remembers the RecyclerView it is attached to, so subclasses can scroll to an
 * item from the main thread and refresh data without notifying the view in the middle of a layout
 * pass.
 */
package app.media;

import android.support.v7.widget.RecyclerView;

public abstract class BaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Set only in onAttachedToRecyclerView; scrollToPositionSafely needs it to be non-null.
     */
    public RecyclerView recyclerView;

    public final void scrollToPositionSafely(int index) {
        RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
        MainThreadHandler.instance.post(
                new FocusRetryTask(mgr, index));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final void notifyDataSetChangedSafely() {
        // defer the refresh while the RecyclerView is computing a layout
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            // RecyclerView rejects change notifications while it computes a layout, so the full
            // refresh is posted to run after the current pass.
            recyclerView.post(this::notifyDataSetChanged);
        } else {
            notifyDataSetChanged();
        }
    }

    public void notifyItemsChanged(int start, int count, Object payload) {
        notifyItemRangeChanged(start, count, payload);
    }

}
