/*
 * Labels the menu column's first children from the string array named by the ScrollLinearLayout
 * items attribute, applies the icon font, and routes their focus changes to one listener. Up and
 * down stop at the column's ends, and right stays on the item.
 */
package tv.fun.foods.widget;

import app.media.FoodsUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class VideoMenuView extends LinearLayout {
	public String[] labels;

	public VideoMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
			R.styleable.ScrollLinearLayout);
		int labelsResId = a.getResourceId(R.styleable.ScrollLinearLayout_items, 0);
		// labels stays null when no items attribute is set.
		if (labelsResId > 0) {
			labels = getResources().getStringArray(labelsResId);
		}
		a.recycle();
	}

	public final void bindFocusListener(View.OnFocusChangeListener listener) {
		for (int i = 0, c = FoodsUtils.arrayLength(labels); i < c; ++i) {
			// There must be at least as many children as labels, and each must be a TextView.
			TextView label = (TextView) getChildAt(i);
			label.setTypeface(FoodsModule.instance.iconFont);

			label.setText(labels[i]);

			int id = label.getId();
			// The first item's up target and every item's right target are the item itself, and so
			// is the last item's down target. With one label only the up rule applies, because of
			// the else.
			if (i == 0) {
				label.setNextFocusUpId(id);
			} else if (i == c - 1) {
				label.setNextFocusDownId(id);
			}
			label.setNextFocusRightId(id);
			label.setOnFocusChangeListener(listener);
		}
	}
}
