/*
 * Consumes left and right key presses and turns them into clarity changes on its TextViewSwitcher
 * child, which is found by id after inflation.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import tv.fun.foods.R;

public class SettingItemSwitcher extends RelativeLayout {

    public TextViewSwitcher switcher;

    public SettingItemSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingItemSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switcher.setSlideAnimation(keyCode);
                // Returning true for ACTION_DOWN keeps focus from moving sideways; the matching
                // ACTION_UP still goes to super.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // dispatchKeyEvent needs this set before the first left or right press.
        switcher = (TextViewSwitcher) findViewById(R.id.settings_switcher);
    }
}
