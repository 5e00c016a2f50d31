/*
 * Places its children side by side, each the full size of the view, and scrolls the view sideways
 * so the child at currentItem fills it. setCurrentItem refreshes which pages block focus, then
 * either jumps there or starts a Scroller that computeScroll advances frame by frame. onLayout
 * aligns the view with currentItem again whenever no scroll is running, so after a resize the same
 * page stays in view.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages its own children: each child fills the view, laid out side by side, and only the
 * current one takes part in focus search and takes a requested focus, as the others block focus.
 */
public class ViewPager extends ViewGroup {

    public final Scroller scroller;
    public int currentItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void setCurrentItem(int index, boolean smooth) {
        currentItem = index;
        blockFocusOutsideCurrentPage();
        // Example: with a width of 1920 and the view at page 0, moving to index 2 gives dx=3840.
        int dx = index * getWidth() - getScrollX();
        if (smooth && dx != 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0);
            // The next draw calls computeScroll, which keeps posting frames until the scroller
            // finishes.
            postInvalidateOnAnimation();
        } else {
            // Stops a running scroll first, so computeScroll cannot move the view away from the
            // target afterwards.
            scroller.abortAnimation();
            scrollTo(index * getWidth(), 0);
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // A newly added child blocks focus unless its index equals currentItem.
        blockFocusOutsideCurrentPage();
    }

    /**
     * The pages off screen block focus, so a focus that one of their views requests stays where
     * it is.
     */
    private void blockFocusOutsideCurrentPage() {
        for (int i = 0; i < getChildCount(); i++) {
            // Children that are not ViewGroups are left unchanged.
            if (getChildAt(i) instanceof ViewGroup) {
                ((ViewGroup) getChildAt(i)).setDescendantFocusability(
                        i == currentItem ? FOCUS_BEFORE_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            }
        }
    }

    public View getScrollPageView() {
        // The index is not checked; when currentItem is out of range, getChildAt returns null.
        return getChildAt(currentItem);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured to exactly the pager's size, whatever its own layout params say.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans x from i*width to (i+1)*width; with a width of 1920, child 2 spans
            // 3840 to 5760.
            getChildAt(i).layout(i * width, 0, i * width + width, b - t);
        }
        // Skipped while a scroll is running, so a layout pass does not cut the animation short.
        if (scroller.isFinished()) scrollTo(currentItem * width, 0);
    }
}
