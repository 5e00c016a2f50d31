/*
 * Shows the home screen: it loads a homepage block and builds one content page plus one title tab
 * for each item whose type it recognizes. The response reaches onLoaded, which passes the root map
 * to scheduleUpdate. That method posts an ItemsUpdateTask on the pager with a 1.5 second delay and
 * cancels any task still pending. The task clears both the title strip and the pager, adds pages
 * in item order, then posts a SelectPageRunnable to land on the "main" page. Pause, resume, key
 * and back events go to the page the pager currently shows, cast to MediaController.
 */
package tv.fun.foods.ui;

import app.media.AssetFileCache;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.MediaController;
import app.media.ObjectList;
import app.media.UpgradeChecker;
import app.media.FoodsUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.obrilor.statistic.StatisticService;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

public class FoodsActivity extends Activity implements DataLoader.LoadCallback, TitleView.OnItemSelectedListener {

    /**
     * Shared with every page through deliver, so all page requests run on the module executor;
     * onDestroy shuts it down.
     */
    public DataLoader<String, DataMap> pageLoader;

    public TitleView titleView;

    public ViewPager contentPager;
    /**
     * Holds only the newest rebuild, so scheduleUpdate can cancel it when a later response
     * arrives.
     */
    public ItemsUpdateTask pendingUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Must exist before the load call below, because the load runs through this loader and
        // pages later receive the same instance.
        pageLoader = new DataLoader<>(this, FoodsModule.executor);

        titleView = (TitleView) findViewById(R.id.foods_title);
        titleView.setOnItemSelectedListener(this);

        contentPager = (ViewPager) findViewById(R.id.foods_contents);

        // The response arrives in onLoaded, which schedules the page rebuild.
        pageLoader.load("http://api.example/orange/homepage?block_id=308", new AssetFileCache("foods_titles"), this, null);
        UpgradeChecker.check(this, false);
        // Start-event values: an ok flag, the app version string and the channel taken from the
        // module instance.
        ContentValues values=new ContentValues();
        values.put("ok","1");
        values.put("app_ver","1.0.0.2");
        values.put("channel",FoodsModule.instance.channel);

        Log.i("StatisticUtils","food_start = "+values.toString());
        StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_start", values);

    }

    @Override
    public void onLoaded(Object cookie, DataLoader.LoadRequest req, Object request, Object result) {
        // The cookie and both request arguments are ignored; the result is expected to be the
        // parsed root DataMap.
        DataMap rootMap = (DataMap) result;
        scheduleUpdate(rootMap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        pageLoader.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When the pager reports no current page, nothing is paused.
        MediaController pageView = (MediaController) contentPager.getScrollPageView();
        if (pageView != null) {
            pageView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MediaController pageView = (MediaController) contentPager.getScrollPageView();
        if (pageView != null) {
            pageView.resume();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down DPAD_DOWN is intercepted, and only while a title tab holds focus and a
        // current page exists. Focus then moves into that page's content and the event is
        // consumed. Every other event takes the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (titleView.getFocusedChild() != null) {
                        MediaController pageView = (MediaController) contentPager.getScrollPageView();
                        if (pageView != null) {
                            pageView.focusContent();
                            return true;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                default:
                    return super.dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the current page first, and nothing more happens if the page consumes it.
        // Next, focus inside the content returns to the title strip. Only a back press made while
        // the titles already hold focus closes the activity.
        MediaController pageView = (MediaController) contentPager.getScrollPageView();
        if (pageView != null && pageView.onBackPressed()) {
            return;
        }
        if (titleView.getFocusedChild() == null) {
            titleView.requestFocus();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The older task is both flagged and removed from the pager queue, so only the newest root is
     * rendered. For example, two responses 0.5 s apart produce a single rebuild, 1.5 s after the
     * second.
     */
    public void scheduleUpdate(DataMap root) {
        if (pendingUpdate != null) {
            pendingUpdate.cancelled = true;
            contentPager.removeCallbacks(pendingUpdate);
        }
        pendingUpdate = new ItemsUpdateTask(root);
        contentPager.postDelayed(pendingUpdate, 1500);
    }

    /**
     * GONE, rather than INVISIBLE, also frees the strip's layout space.
     */
    public final void setTitleHidden(boolean hidden) {
        titleView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemSelected(int oldPos, int newPos) {
        // Titles and pages are added in the same order in ItemsUpdateTask, so a tab index is also
        // a pager child index. An oldPos below 0 means nothing was selected before, and only the
        // new page is activated.
        MediaController media = (MediaController) contentPager.getChildAt(newPos);
        if (media != null) {
            media.setActive(true);
        }
        if (oldPos >= 0) {
            MediaController oldMedia = (MediaController) contentPager.getChildAt(oldPos);
            if (oldMedia != null) {
                oldMedia.setActive(false);
            }
        }

        contentPager.setCurrentItem(newPos, true);
    }

    /**
     * Maps an item type to a page layout; "eat" and "explore" share one layout. An unknown or
     * empty type is logged and returns false, and the caller then skips the title as well, which
     * keeps titles and pages aligned. Each layout's root view must be a MediaController, as the
     * cast requires.
     */
    public final boolean addPageForType(LayoutInflater inflater, DataMap data, String type) {
        int resId;
        switch (type) {
            case "main":
                resId = R.layout.page_main_view;
                break;
            case "meal":
                resId = R.layout.page_recipe_view;
                break;
            case "eat":
            case "explore":
                resId = R.layout.page_foods_view;
                break;
            case "my":
                resId = R.layout.page_setting_view;
                break;
            case "anchor":
                resId = R.layout.page_anchor_view;
                break;
            default:
                Log.e("FoodsActivity", "Unknown type = " + type);
                return false;
        }

        // Create view and bind it.
        View view = inflater.inflate(resId, contentPager, false);
        contentPager.addView(view);
        MediaController media = (MediaController) view;
        // Data is delivered only after the view is in the pager, together with the shared loader.
        media.deliver(pageLoader, data);
        return true;
    }

    /**
     * Jumps to a page without animation and focuses its tab. It is posted so it runs after the
     * message that rebuilt the children.
     */
    public final class SelectPageRunnable implements Runnable {

        public final int position;

        public SelectPageRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            contentPager.setCurrentItem(position, false);
            // This local shadows the field, so the strip itself is reached through
            // FoodsActivity.this.
            View titleView = FoodsActivity.this.titleView.getChildAt(position);
            if (titleView != null) {
                titleView.requestFocus();
            }
        }
    }

    /**
     * The items list is read from root.data.items when the task is created, not when it runs.
     */
    public final class ItemsUpdateTask implements Runnable {

        public final ObjectList items;
        public boolean cancelled;

        public ItemsUpdateTask(DataMap root) {
            DataMap info = JsonUtil.getObject(root, "data");
            items = JsonUtil.getArray(info, "items");
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // The background is applied even when the item list turns out to be empty.
            getWindow().setBackgroundDrawableResource(R.drawable.foods_bg);
            final int length = FoodsUtils.sizeOf(items);
            // With zero items the task returns before clearing anything, so the pages already
            // built stay on screen.
            if (length == 0) {
                return;
            }

            titleView.removeAllViews();
            contentPager.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            // Defaults to 0, the first added tab, when no item has type "main". If several items
            // have that type, the last one wins.
            int selected = 0;
            for (int i = 0; i < length; i++) {
                DataMap item = items.getMapAt(i);
                // A missing type becomes "", which addPageForType rejects.
                String type = JsonUtil.asText(item.entries.get("type"), "");
                if (!addPageForType(inflater, item, type)) {
                    continue;
                }

                // addTitleItem returns the new tab's index, which matches the page index because
                // both are added only on success.
                int index = titleView.addTitleItem(inflater, item);
                if ("main".equals(type)) {
                    selected = index;
                }
            }

            contentPager.post(new SelectPageRunnable(selected));
        }
    }
}
