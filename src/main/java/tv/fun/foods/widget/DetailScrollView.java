/*
 * Remembers the last focused child whose id matches the focusId attribute and gives focus back to
 * it whenever focus re-enters, while scrolling the parent view to show or hide this container.
 * While it holds no focus it offers only itself to focus search, so directional navigation lands
 * on the container and onRequestFocusInDescendants then hands focus to the remembered child. When
 * a focus search leaves the subtree, the parent scrolls down by this view's height. When the
 * matching child gains focus from outside, the parent scrolls back to the top.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.fun.foods.R;

public class DetailScrollView extends FrameLayout {

    public interface OnScrollListener {
        void onScrolled(int direction);
    }

    public final int focusId;
    public View focusedView;
    public OnScrollListener scrollListener;

    public DetailScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DetailScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DetailScrollView);
        focusId = a.getResourceId(R.styleable.DetailScrollView_focusId, 0);
        a.recycle();
    }

    /**
     * Scrolls the parent to y equal to this view's height for FOCUS_DOWN and to 0 for any other
     * direction, then reports the direction to the listener; without a parent nothing happens and
     * no callback fires.
     */
    public final void scrollToDirection(int direction) {
        View parent = (View) getParent();
        if (parent != null) {
            if (direction == View.FOCUS_DOWN) {
                parent.scrollTo(0, getHeight());
            } else {
                parent.scrollTo(0, 0);
            }
            if (scrollListener != null) {
                scrollListener.onScrolled(direction);
            }
        }
    }

    public final void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Until a child with the focusId has been focused once, focus falls back to the normal
        // descendant search.
        if (focusedView != null) {
            focusedView.requestFocus();
            return true;
        } else {
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        if (focused.getId() == focusId) {
            focusedView = focused;
            // hasFocus still reflects the state before this call because super runs afterwards, so
            // the parent scrolls up only when focus arrives from outside, not when it moves
            // between children.
            if (!hasFocus()) {
                scrollToDirection(View.FOCUS_UP);
            }
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Offering only this view makes focus search pick the container as a whole, so entry
        // always goes through onRequestFocusInDescendants and its remembered child.
        if (hasFocus() == false) {
            views.add(this);
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View nextFocus = super.focusSearch(focused, direction);
        if (nextFocus != null) {
            ViewParent parent = nextFocus.getParent();
            boolean isDescendant = false;
            while (parent != null) {
                if (parent == this) {
                    isDescendant = true;
                    break;
                }
                parent = parent.getParent();
            }
            // Focus moving outside this view scrolls the parent down
            if (isDescendant == false) {
                scrollToDirection(View.FOCUS_DOWN);
            }
        }
        return nextFocus;
    }
}
