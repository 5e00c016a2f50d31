/*
 * Lists the recipes for one tag under two fixed tabs, recipes and videos, over a pager whose pages
 * come from the layout. Each page is bound to one shared loader, to the intent's path values and
 * to its "name" extra. A RecipeListTask fetches data.items for the tag id. showRecipes removes the
 * loading view, reveals the pager and titles, hands the items to the first page only, and posts
 * run to focus the titles and select page 0.
 */
package tv.fun.foods.ui;

import app.media.FoodsRequestLoader;
import app.media.RecyclerFrameLayout;
import app.media.PlayerUtils;
import app.media.ObjectList;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.ConnectionTask;
import app.media.BaseConnection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.io.IOException;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.recipe.PageRecipeView;
import tv.fun.foods.widget.LoadingView;
import tv.fun.foods.widget.TitleView;
import tv.fun.foods.widget.ViewPager;

public class RecipeListActivity extends Activity implements TitleView.OnItemSelectedListener, Runnable {

    public TitleView titleView;

    public ViewPager contentPager;

    /**
     * Passed to every page in bind and shut down in onDestroy.
     */
    public DataLoader<String, DataMap> pageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recipe_list);

        pageLoader = new DataLoader<>(this, FoodsModule.executor);

        LayoutInflater inflater = getLayoutInflater();

        titleView = (TitleView) findViewById(R.id.recipe_list_title);
        titleView.setOnItemSelectedListener(this);
        titleView.addTextTitle(inflater, R.string.list_recipe_title);
        titleView.addTextTitle(inflater, R.string.list_video_title);

        contentPager = (ViewPager) findViewById(R.id.recipe_list_contents);

        // The pager and the title strip are shown only in showRecipes, once the request returns.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

        // Request data.
        Intent intent = getIntent();
        // A missing extra gives id 0, which is still sent in the request.
        int id = intent.getIntExtra("id", 0);
        ContentValues path = PlayerUtils.getPathValues(intent);
        String name = intent.getStringExtra("name");
        // Each inflated page must be a RecyclerFrameLayout, and each gets the same loader, path
        // values and name.
        for (int i = 0, count = contentPager.getChildCount(); i < count; i++) {
            RecyclerFrameLayout layout = (RecyclerFrameLayout) contentPager.getChildAt(i);
            layout.bind(pageLoader, path, name);
        }

        RecipeListTask task = new RecipeListTask(this);
        task.execute(new String[] {"http://api.example/food/recipebytag/?id=" + id});
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pageLoader.shutdown();
    }

    @Override
    public void run() {
        // Runs after showRecipes posts it, so focus lands on the titles once the list content
        // exists.
        titleView.requestFocus();
        contentPager.setCurrentItem(0, false);
    }

    public final void showRecipes(ObjectList items) {
        ((LoadingView) findViewById(R.id.loading_view)).removeFromParent();

        contentPager.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);

        // Only the first page, the recipe tab, receives these items.
        PageRecipeView contentView = (PageRecipeView) contentPager.getChildAt(0);
        contentView.setItems(items);

        contentPager.post(this);
    }

    @Override
    public void onBackPressed() {
        // When focus is inside a page, back scrolls it to the top and refocuses the titles. Only a
        // back press from the titles closes the activity.
        if (titleView.getFocusedChild() == null) {
            ((RecyclerFrameLayout) contentPager.getScrollPageView()).scrollToTop();
            titleView.requestFocus();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onItemSelected(int oldPos, int newPos) {
        // The tab index is used directly as the pager index; the two tabs match the two pages in
        // order.
        contentPager.setCurrentItem(newPos, true);
    }

    /**
     * Fetches the tag's recipe list off the UI thread and passes data.items to showRecipes. The
     * result is skipped when getActivity returns null.
     */
    public static final class RecipeListTask extends ConnectionTask {

        public RecipeListTask(RecipeListActivity activity) {
            super(activity);
        }

        @Override
        public BaseConnection createLoader(Object[] args) throws IOException {
            String[] params = (String[]) args;

            // params[0] is the single URL string passed to execute in onCreate.
            return FoodsRequestLoader.instance.createRequest(FoodsModule.instance.imageLoader.context, params[0]);
        }

        @Override
        public void onPostExecute(Object result) {
            DataMap rootMap = (DataMap) result;
            RecipeListActivity activity = (RecipeListActivity) getActivity();
            if (activity != null) {
                activity.showRecipes(JsonUtil.getArray(JsonUtil.getObject(rootMap, "data"), "items"));
            }
        }
    }
}
