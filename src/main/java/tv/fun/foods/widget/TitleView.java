/*
 * Builds a horizontal row of title tabs, each either text or an image loaded from an entry's
 * "icon". Every tab reports focus changes to this view. onFocusChange moves the selected state to
 * the newly focused tab, records it in focusState.defaultChild, and reports the old and new child
 * indexes to the listener. While no tab holds focus the row offers only itself as a focus target.
 */
package tv.fun.foods.widget;

import app.media.DataMap;
import app.media.FocusRedirector;
import app.media.ImageLoader;
import app.media.JsonUtil;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class TitleView extends LinearLayout implements View.OnFocusChangeListener {
	/**
	 * Holds the last focused tab in defaultChild; onFocusChange writes it and
	 * removeAllViewsInLayout clears it.
	 */
	public final FocusRedirector focusState = new FocusRedirector(this);
	public OnItemSelectedListener itemSelectedListener;

	public TitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void addTextTitle(LayoutInflater inflater, int labelResId) {
		View view = inflater.inflate(R.layout.text_title_view, this, false);
		((TextView) view).setText(labelResId);
		view.setOnFocusChangeListener(this);
		addView(view);
	}

	/**
	 * Returns the new tab's index, which is always the last child because addView appends. An
	 * empty or absent "icon" gives a text tab labelled with "name", or with an empty label when
	 * "name" is absent.
	 */
	public final int addTitleItem(LayoutInflater inflater, DataMap entry) {
		String icon = JsonUtil.asText(entry.entries.get("icon"), null);
		View view;
		if (TextUtils.isEmpty(icon)) {
			view = inflater.inflate(R.layout.text_title_view, this, false);
			((TextView) view).setText(JsonUtil.asText(entry.entries.get("name"), ""));
		} else {
			view = inflater.inflate(R.layout.image_title_view, this, false);
			ImageLoader.RequestBuilder requestBuilder = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, icon);
			requestBuilder.setTransformer(R.xml.scale_params);
			requestBuilder.into(view);
		}
		view.setOnFocusChangeListener(this);
		addView(view);
		return getChildCount() - 1;
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// While none of the children holds focus, only the container itself is offered.
		if (!(focusState.container.getFocusedChild() == null && views.add(focusState.container))) {
			// Reached only when a child already has focus, so normal traversal among the tabs
			// applies; otherwise views.add, which returns true for an ArrayList, has already
			// offered the container and this call is skipped.
			super.addFocusables(views, direction, focusableMode);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			View focused = getFocusedChild();
			// Consumes the right key on the last tab so focus cannot move past the row's end.
			if (focused != null && indexOfChild(focused) == (getChildCount() - 1)) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onFocusChange(View view, boolean focused) {
		if (focused) {
			View lastFocused = focusState.defaultChild;
			if (lastFocused != view) {
				focusState.defaultChild = view;
			}
			view.setSelected(true);
			if (lastFocused != null && lastFocused != view) {
				lastFocused.setSelected(false);
			}
			if (itemSelectedListener != null) {
				// indexOfChild returns -1 for null, so the first focus reports oldSelection -1;
				// focusing tab 2 after tab 0 reports (0, 2), and refocusing the same tab reports
				// nothing.
				int oldSelection = indexOfChild(lastFocused);
				int selection = indexOfChild(view);
				if (oldSelection != selection) {
					itemSelectedListener.onItemSelected(oldSelection, selection);
				}
			}
		}
	}

	@Override
	public void removeAllViewsInLayout() {
		super.removeAllViewsInLayout();
		// Keeps defaultChild from pointing at a tab that is no longer a child.
		if (focusState.defaultChild != null) {
			focusState.defaultChild = null;
		}
	}

	public static interface OnItemSelectedListener {

		void onItemSelected(int oldSelection, int selection);
	}

	public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}
}
