/*
 * Hosts one PageFoodsView that shows a topic page. onCreate turns the intent's url and
 * default_index extras into a query, gives it and a DataLoader to the page view, activates it, and
 * shows the loading view. showResult later swaps the loading view for the page or an error view.
 * Pause, resume and back presses go to the page view, and the loader is shut down in onDestroy.
 */
package tv.fun.foods.ui;

import app.media.DataLoader;
import app.media.DataMap;
import app.media.ObjectList;
import app.media.PlayerUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.pages.PageFoodsView;
import tv.fun.foods.widget.LoadingView;

public class TopicGroupActivity extends Activity {
    public PageFoodsView pageView;
    public DataLoader<String, DataMap> contentLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_group);
        contentLoader = new DataLoader<>(this, FoodsModule.executor);
        pageView = (PageFoodsView) findViewById(R.id.topic_group);
        Intent intent = getIntent();
        ContentValues path = PlayerUtils.getPathValues(intent);
        DataMap query = new DataMap();
        String categoryUrl = intent.getStringExtra("url");
        query.entries.put("url", categoryUrl);
        // The extra is 1-based and the query is 0-based: a missing extra defaults to 1 and becomes
        // 0, and 3 becomes 2.
        int pageIndex = intent.getIntExtra("default_index", 1) - 1;
        query.entries.put("@default_index", pageIndex);

        pageView.deliver(contentLoader, query);
        pageView.setPath(path);

        pageView.setActive(true);
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
    }

    public final void showResult(ObjectList result) {
        LoadingView view = (LoadingView) findViewById(R.id.loading_view);
        // The loading view is removed on both paths; a null result shows the error view instead of
        // the page.
        view.removeFromParent();
        if (result == null) {
            findViewById(R.id.error_view).setVisibility(View.VISIBLE);
        } else {
            pageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pageView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        pageView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the loader that was created for this activity in onCreate.
        contentLoader.shutdown();
    }

    @Override
    public void onBackPressed() {
        // The page view gets the back key first, and the activity closes only when the page view
        // does not consume it.
        if (!pageView.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
