/*
 * Shows three fixed tabs (subscribe, favorite and history) over a pager whose pages come from the
 * layout. Each page is a FoodListLayout initialized with one shared executor and with the path
 * values from the launching intent. The starting tab comes from the "default_page" extra. It is
 * applied in run, which onCreate posts on the pager. The menu key opens the current page's menu,
 * and back scrolls content to the top before handing focus to the titles.
 */
package tv.fun.foods.ui;

import app.media.FoodListLayout;
import app.media.PlayerUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import java.util.concurrent.Executor;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

public class HistoryActivity extends Activity implements TitleView.OnItemSelectedListener, Runnable {

    public Executor executor;

    public TitleView titleView;

    public ViewPager contentPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // Every page receives this same executor from the module's serialExecutor.
        executor = FoodsModule.executor.serialExecutor();

        LayoutInflater inflater = getLayoutInflater();
        titleView = (TitleView) findViewById(R.id.history_title);
        titleView.setOnItemSelectedListener(this);
        titleView.addTextTitle(inflater, R.string.subscribe_title);
        titleView.addTextTitle(inflater, R.string.favorite_title);
        titleView.addTextTitle(inflater, R.string.history_title);

        contentPager = (ViewPager) findViewById(R.id.history_contents);
        // Posting runs the selection in run only after the pager's pending work, so the tabs added
        // above already exist.
        contentPager.post(this);

        // Init the path values.
        Intent intent = getIntent();
        ContentValues path = PlayerUtils.getPathValues(intent);
        // The pages are the pager's inflated children, and each must be a FoodListLayout.
        for (int i = 0, count = contentPager.getChildCount(); i < count; i++) {
            FoodListLayout layout = (FoodListLayout) contentPager.getChildAt(i);
            layout.init(executor, path);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU: {
                    FoodListLayout layout = (FoodListLayout) contentPager.getScrollPageView();
                    layout.showMenu();
                    return true;
                }
                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void run() {
        int defaultPage = 0;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to 0 and serves as both the pager index and the title index, so
            // values 0 to 2 match the three tabs.
            defaultPage = intent.getIntExtra("default_page", 0);
        }
        contentPager.setCurrentItem(defaultPage, false);
        titleView.getChildAt(defaultPage).requestFocus();
    }

    @Override
    public void onBackPressed() {
        // When focus is inside the content, back scrolls the page to the top and refocuses the
        // titles. Only a back press from the titles closes the activity.
        if (titleView.getFocusedChild() == null) {
            ((FoodListLayout) contentPager.getScrollPageView()).scrollToTop();
            titleView.requestFocus();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int oldPos, int newPos) {
        // The tab index is used directly as the pager index, which relies on tabs and pages
        // sharing order.
        contentPager.setCurrentItem(newPos, true);
    }
}
