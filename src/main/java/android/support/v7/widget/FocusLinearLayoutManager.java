/*
 * Keeps one remembered item position for a linear RecyclerView layout and routes TV focus through
 * it. setFocusedChild and requestItemFocus update that position, and onAddFocusables offers only
 * that item's view while the list itself holds no focus, so focus entering from outside lands
 * there. requestItemFocus scrolls an item with no view into range and, while the list holds focus,
 * posts a FocusRetryTask to the main-thread handler to focus it after layout. When the default
 * focus search fails, onFocusSearchFailed keeps the currently focused view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import app.media.FocusRetryTask;
import app.media.MainThreadHandler;

/**
 * TV list that remembers one focused position. Focus entering the list goes to that item.
 */
public class FocusLinearLayoutManager extends LinearLayoutManager {

    /**
     * Adapter position of the remembered item. It starts at 0 and is overwritten by
     * setFocusedPosition, setFocusedChild and requestItemFocus.
     */
    public int focusedPosition;

    public FocusLinearLayoutManager(Context context) {
        super(context);
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public void setFocusedPosition(int position) {
        focusedPosition = position;
    }

    /**
     * Records the position of child, an item view of this list, and returns it.
     */
    public int setFocusedChild(View child) {
        focusedPosition = getPosition(child);
        return focusedPosition;
    }

    /**
     * Records position and brings it into view. The item is focused only while the list holds
     * focus; if it is not laid out yet, FocusRetryTask tries again on later messages. tag only
     * names the caller.
     */
    public void requestItemFocus(int position, int tag) {
        focusedPosition = position;
        View child = findViewByPosition(position);
        // Scrolls only when no view exists for the position, so the layout can create one; an item
        // that is already attached is not moved.
        if (child == null) scrollToPosition(position);
        // Outside the list's focus the position is only recorded, and onAddFocusables uses it once
        // focus enters the list.
        if (!hasFocus()) return;
        if (child != null) {
            child.requestFocus();
        } else {
            MainThreadHandler.instance.post(new FocusRetryTask(this, position));
        }
    }

    /**
     * Runs LinearLayoutManager's own search, bypassing the override below, for callers that need
     * the plain null-on-failure result.
     */
    public final View callSuperOnFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return super.onFocusSearchFailed(focused, focusDirection, recycler, state);
    }

    @Override
    public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View view = super.onFocusSearchFailed(focused, focusDirection, recycler, state);
        // Falls back to the focused view so the result is never null and focus stays where it is.
        return view != null ? view : focused;
    }

    /**
     * While no item holds focus, only the remembered item is offered, so focus enters there.
     */
    @Override
    public boolean onAddFocusables(RecyclerView recyclerView, ArrayList<View> views, int direction, int focusableMode) {
        // Returning false when the list already holds focus, or when the remembered item has no
        // attached view, lets RecyclerView collect focusables in its default way.
        View child = recyclerView.hasFocus() ? null : findViewByPosition(focusedPosition);
        if (child == null) return false;
        child.addFocusables(views, direction, focusableMode);
        return true;
    }
}
