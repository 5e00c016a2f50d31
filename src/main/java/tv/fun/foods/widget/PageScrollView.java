/*
 * Scrolls a newly focused item to edgeOffset pixels from the screen edge instead of flush against
 * it; the offset comes from a dimension resource.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

import tv.fun.foods.R;

public class PageScrollView extends ScrollView {

    public final int edgeOffset;

    public PageScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        edgeOffset = context.getResources().getDimensionPixelOffset(R.dimen.dimen_120);
    }

    @Override
    public int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        if (getChildCount() == 0) {
            return 0;
        }
        final int height = getHeight();
        final int screenTop = getScrollY();
        final int screenBottom = height + screenTop;
        int scrollYDelta = 0;
        // With height 600, scrollY 0, a rect from 500 to 700 and offset 120, the delta is 380,
        // which puts the rect top 120 below the screen top. Rects that are fully visible, or cross
        // both edges, give 0.
        if (rect.bottom > screenBottom && rect.top > screenTop) {
            scrollYDelta = rect.top - screenTop - edgeOffset;
        } else if (rect.top < screenTop && rect.bottom < screenBottom) {
            scrollYDelta = -(screenBottom - rect.bottom - edgeOffset);
        }
        return scrollYDelta;
    }
}
