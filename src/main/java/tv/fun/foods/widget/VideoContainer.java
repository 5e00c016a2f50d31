/*
 * Switches the video frame between its layout size and a size that fills its parent. Entering full
 * screen saves the width, height and margins; leaving restores them; both then request a new
 * layout.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VideoContainer extends FrameLayout {
	public final Rect savedMargins = new Rect();
	public int savedWidth;
	public int savedHeight;
	public boolean fullScreen;

	public VideoContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final boolean isFullScreen() {
		return fullScreen;
	}

	public final void setFullScreen(boolean fullscreen) {
		// Repeated calls with the same value stop here; otherwise a second full-screen call would
		// save MATCH_PARENT and zero margins over the real values, and leaving full screen could
		// not restore them.
		if (fullScreen == fullscreen) {
			return;
		}
		fullScreen = fullscreen;

		// The parent must supply MarginLayoutParams, or this cast throws ClassCastException.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();

		if (fullscreen) {
			savedWidth = params.width;
			savedHeight = params.height;
			savedMargins.set(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			params.bottomMargin = 0;
			params.rightMargin = 0;
			params.topMargin = 0;
			params.leftMargin = 0;
		} else {
			params.width = savedWidth;
			params.height = savedHeight;
			params.leftMargin = savedMargins.left;
			params.topMargin = savedMargins.top;
			params.rightMargin = savedMargins.right;
			params.bottomMargin = savedMargins.bottom;
		}

		requestLayout();
	}
}
