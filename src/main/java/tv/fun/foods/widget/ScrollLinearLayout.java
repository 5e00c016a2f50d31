/*
 * Runs a vertical menu of TextView items, built from DataMap entries in populateMenu or from
 * existing children labelled by the items string array in bindItems. The selected item is marked
 * by an icon-font prefix, and its plain label is kept in the view tag. Key presses recorded in
 * dispatchKeyEvent let requestChildFocus scroll the list by one item in the direction pressed.
 * Clicking a new item reselects and notifies the listener, while clicking the selected one hides
 * the parent.
 */
package tv.fun.foods.widget;

import app.media.ObjectList;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.LogHelper;
import app.media.FoodsUtils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class ScrollLinearLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Key code of the latest ACTION_DOWN, cleared after each focus change so that only key-driven
     * moves scroll.
     */
    public int lastKeyCode;
    public View selectedView;
    public OnClickListener itemClickListener;
    /**
     * Never set in this class; when true, the next onLayout clears it and scrolls to the selected
     * item, whose top is only known after layout.
     */
    public boolean pendingScroll;
    public String[] items;

    public ScrollLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = context.getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollLinearLayout);
        int itemsId = a.getResourceId(R.styleable.ScrollLinearLayout_items, 0);
        if (itemsId > 0) {
            items = res.getStringArray(itemsId);
        }
        a.recycle();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            lastKeyCode = event.getKeyCode();
        }
        return super.dispatchKeyEvent(event);
    }

    public final void setItemSelected(TextView item, boolean selected) {
        if (selected) {
            selectedView = item;
            // The text gets an icon-font glyph prefix before the tag's label. Deselecting restores
            // the text from the tag, so the tag must be set before this runs.
            item.setText(LogHelper.newBuilder("\ue6cd ").append(item.getTag()).toString());
            item.setSelected(true);
        } else {
            item.setSelected(false);
            item.setText((String) item.getTag());
        }
    }

    public final void setupItem(TextView item, int pos, int count) {
        int currId = item.getId();
        // At the edges, focus links point back to the item itself: up on the first, down on the
        // last and left on every item, so focus cannot leave the column that way. A single item
        // takes only the first branch.
        if (pos == 0) {
            setItemSelected(item, true);
            item.setNextFocusUpId(currId);
        } else if (pos == count - 1) {
            item.setNextFocusDownId(currId);
        }
        item.setTypeface(FoodsModule.instance.iconFont);
        item.setNextFocusLeftId(currId);
        item.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (selectedView == view) {
            // Re-clicking the current choice closes the menu by hiding its ViewGroup parent,
            // without calling the listener.
            ViewGroup parent = (ViewGroup) getParent();
            parent.setVisibility(View.GONE);
        } else {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                TextView item = (TextView) getChildAt(i);
                setItemSelected(item, view == item);
            }
            if (itemClickListener != null) {
                itemClickListener.onClick(view);
            }
        }
    }

    public final String getItem(int index) {
        return items[index];
    }

    public final int getSelectedIndex() {
        // Returns -1 when nothing is selected or the selected view is no longer a child.
        return indexOfChild(selectedView);
    }

    public final boolean selectIndex(int index) {
        View candidate = getChildAt(index);
        // Returns false when that index is already selected; otherwise rewrites every item's state
        // and returns true.
        if (candidate != selectedView) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                TextView item = (TextView) getChildAt(i);
                setItemSelected(item, i == index);
            }
            return true;
        }
        return false;
    }

    public final void scrollToSelected() {
        if (selectedView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int scrollY = selectedView.getTop();
            if (getScrollY() != scrollY) {
                scrollTo(0, scrollY);
            }
        }
    }

    public final int getItemHeight(View child) {
        // On API 17 and older this returns 0, which makes the key-driven scrollBy a no-op there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            // One item step is its height plus bottom margin, e.g. 60 plus 10 scrolls 70 pixels
            // per key.
            return child.getHeight() + lp.bottomMargin;
        }
        return 0;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Scroll by one item in the direction of the last key press
        switch (lastKeyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            scrollBy(0, -getItemHeight(child));
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            scrollBy(0, getItemHeight(child));
            break;
        }
        lastKeyCode = 0;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll) {
            pendingScroll = false;
            scrollToSelected();
        }
    }

    public final void populateMenu(ObjectList menuItems, OnClickListener listener) {
        removeAllViews();
        itemClickListener = listener;
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int count = menuItems.size();
        for (int i = 0; i < count; i++) {
            DataMap item = menuItems.getMapAt(i);
            if (item == null) {
                continue;
            }
            TextView itemView = (TextView) inflater.inflate(R.layout.video_sub_menu_item, this, false);
            String clarity = JsonUtil.asText(item.entries.get("clarity"), "");
            itemView.setTag(clarity);
            itemView.setText(clarity);
            // Ids 1000+i give setupItem distinct ids for the self-referencing focus links. Skipped
            // null entries leave gaps in both ids and positions.
            itemView.setId(1000 + i);
            setupItem(itemView, i, count);
            addView(itemView);
        }
    }

    public final void bindItems(OnClickListener listener) {
        itemClickListener = listener;
        // Pairs the i-th string of the items array with the i-th existing child, so the layout
        // needs at least that many TextView children.
        int count = FoodsUtils.arrayLength(items);
        for (int i = 0; i < count; i++) {
            TextView item = (TextView) getChildAt(i);
            String clarity = items[i];
            item.setTag(clarity);
            item.setText(clarity);
            setupItem(item, i, count);
        }
    }
}
