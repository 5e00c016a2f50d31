/*
 * Cycles through video clarity options with a sliding text animation and two arrow icons. The
 * options come from a string array, minus "1080P" on low-memory devices, and the starting position
 * is the saved clarity. Each call to setSlideAnimation picks in and out animations, moves the
 * index with wrap-around and saves the choice to settings. Listeners on the in animations light
 * the arrow for the direction pressed.
 */
package tv.fun.foods.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class TextViewSwitcher extends LinearLayout implements ViewSwitcher.ViewFactory, Animation.AnimationListener {

    public final List<String> clarities;
    public int clarityIndex;
    public TextSwitcher textSwitcher;
    public TextView rightIconView;
    public TextView leftIconView;
    public Animation slideLeftOutAnim;
    public Animation slideLeftInAnim;
    public Animation slideRightOutAnim;
    public Animation slideRightInAnim;

    public TextViewSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clarities = new ArrayList<String>(4);
        String[] clarityArray = context.getResources().getStringArray(R.array.video_clarity);
        for (String clarity : clarityArray) {
            if ((FoodsModule.instance.lowMemory) && ("1080P".equalsIgnoreCase(clarity))) {
                continue;
            }
            clarities.add(clarity);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        textSwitcher = (TextSwitcher) findViewById(R.id.settings_item_text);
        // The factory must be set before setText, since TextSwitcher builds its two child views
        // from makeView.
        textSwitcher.setFactory(this);
        clarityIndex = getClarityPosition();
        textSwitcher.setText(clarities.get(clarityIndex));
        leftIconView = (TextView) findViewById(R.id.settings_left_icon);
        leftIconView.setTypeface(FoodsModule.instance.iconFont);
        // Both arrows are glyphs from the icon font, hence the typeface.
        leftIconView.setText("\ue67b");
        rightIconView = (TextView) findViewById(R.id.settings_right_icon);
        rightIconView.setTypeface(FoodsModule.instance.iconFont);
        rightIconView.setText("\ue67c");
        Context context = getContext();
        slideLeftInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        // Only the in animations get the listener, so each change lights and dims one arrow once.
        slideLeftInAnim.setAnimationListener(this);
        slideLeftOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        slideRightInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
        slideRightInAnim.setAnimationListener(this);
        slideRightOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
    }

    private int getClarityPosition() {
        int count = clarities.size();
        String savedClarity = FoodsModule.instance.getClarity();
        for (int i = 0; i < count; i++) {
            if (clarities.get(i).equals(savedClarity)) {
                return i;
            }
        }
        // A saved value missing from the list falls back to the second-to-last entry, e.g. index 2
        // of 4.
        return count - 2;
    }

    private void setClarity(boolean forward) {
        if (forward) {
            // The index wraps both ways: forward from the last entry goes to 0, and back from 0
            // goes to the last.
            clarityIndex = (clarityIndex + 1) % clarities.size();
        } else {
            if (--clarityIndex < 0) {
                clarityIndex = clarities.size() - 1;
            }
        }
        String clarity = clarities.get(clarityIndex);
        textSwitcher.setText(clarity);
        // apply() writes the preference asynchronously, so the key handler does not wait for
        // storage.
        FoodsModule.instance.settings.edit().putString("clarity", clarity).apply();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == slideLeftInAnim) {
            rightIconView.setAlpha(0.3f);
        } else if (animation == slideRightInAnim) {
            leftIconView.setAlpha(0.3f);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // slideLeftInAnim, used for right presses, brightens the right arrow, and slideRightInAnim
        // brightens the left one. onAnimationEnd dims the same arrow to 0.3, so an arrow is bright
        // only while its slide runs.
        if (animation == slideLeftInAnim) {
            rightIconView.setAlpha(1);
        } else if (animation == slideRightInAnim) {
            leftIconView.setAlpha(1);
        }
    }

    @Override
    public View makeView() {
        return View.inflate(getContext(), R.layout.switcher_item_text, null);
    }

    public void setSlideAnimation(int keyCode) {
        // Left pairs slideRightIn with slideLeftOut and steps back. Any other key code, right
        // included, steps forward.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            textSwitcher.setInAnimation(slideRightInAnim);
            textSwitcher.setOutAnimation(slideLeftOutAnim);
            setClarity(false);
        } else {
            textSwitcher.setInAnimation(slideLeftInAnim);
            textSwitcher.setOutAnimation(slideRightOutAnim);
            setClarity(true);
        }
    }
}
