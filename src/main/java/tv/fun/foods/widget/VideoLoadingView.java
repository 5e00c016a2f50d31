/*
 * Shows a loading animation with the download speed. A fresh animation starts each time the view
 * becomes visible, and the image is cleared when it is hidden.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrilor.util.FileUtils;

import tv.fun.foods.R;

public final class VideoLoadingView extends LinearLayout {
	public TextView textView;
	public ImageView iconView;

	public VideoLoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		iconView = (ImageView) findViewById(R.id.loading_icon);
		textView = (TextView) findViewById(R.id.loading_text);
	}

	public final void setDownloadSpeed(int speed) {
		// The text is what FileUtils.formatSize gives for speed, with "/S" appended.
		textView.setText(FileUtils.formatSize(speed) + "/S");
	}

	@Override
	public void setVisibility(int visibility) {
		// Returning on an unchanged visibility stops repeated showLoading calls from restarting a
		// running animation.
		if (getVisibility() == visibility) {
			return;
		}
		super.setVisibility(visibility);

		if (visibility == VISIBLE) {
			// Each show loads a new AnimationDrawable from resources and starts it.
			AnimationDrawable drawable = (AnimationDrawable)
				getResources().getDrawable(R.drawable.loading);
			iconView.setImageDrawable(drawable);
			drawable.start();
		} else {
			iconView.setImageDrawable(null);
		}
	}
}
