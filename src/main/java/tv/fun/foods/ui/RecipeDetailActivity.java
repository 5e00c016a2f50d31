/*
 * Shows one recipe. onCreate reads the "id" extra, looks up an existing favorite, shows a loading
 * view and starts a RecipeDetailTask. Its result arrives in showRecipe, which fills the summary
 * item, the ingredient grid and a grid of clickable cook steps. Clicking a step opens a
 * CookStepDialog that pages through the same "cook_step" list at full size and reuses page views
 * through an ArrayDeque. The favorite button toggles favoriteId between -1 and a stored id. On
 * destroy, if a recipe was shown, a "food_play" statistics event is reported with the time since
 * onCreate.
 */
package tv.fun.foods.ui;

import app.media.ConnectionTask;
import app.media.BaseConnection;
import app.media.BaseTaskLoader;
import app.media.CachedAsyncLoader;
import app.media.DataMap;
import app.media.DrawableUtils;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.ImageLoader;
import app.media.JsonUtil;
import app.media.ObjectList;
import app.media.PlayerUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilor.statistic.StatisticService;

import java.io.IOException;
import java.util.ArrayDeque;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.widget.LoadingView;
import tv.fun.foods.widget.RecipeItemView;

public class RecipeDetailActivity extends Activity implements View.OnClickListener, CachedAsyncLoader.LoadCallback {

    /**
     * Set in onCreate; onDestroy subtracts it from the current time to get play_time in
     * milliseconds.
     */
    public long startTime;
    public ContentValues statisticValues;

    public View container;
    /**
     * Stays null until showRecipe receives data. onDestroy reads it, and so do the favorite toggle
     * and the step adapter.
     */
    public DataMap recipe;
    /**
     * -1 means not saved. Any other value is the id used to delete the favorite.
     */
    public long favoriteId;
    public TextView favoriteButton;

    public GridLayout cookStepContainer;

    /**
     * Fetches the detail JSON off the UI thread and passes its "data" object to showRecipe. The
     * result is skipped when getActivity returns null.
     */
    public static final class RecipeDetailTask extends ConnectionTask {

        public RecipeDetailTask(RecipeDetailActivity activity) {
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
            RecipeDetailActivity activity = (RecipeDetailActivity) getActivity();
            if (activity != null) {
                // A missing "data" object reaches showRecipe as null, which shows the error view.
                activity.showRecipe(JsonUtil.getObject(rootMap, "data"));
            }
        }
    }

    /**
     * Full-size step viewer in a window sized from two dimension resources. The left and right
     * arrows show whether earlier or later steps exist.
     */
    public final class CookStepDialog extends Dialog implements ViewPager.OnPageChangeListener {

        public ViewPager stepPager;

        public int startIndex;

        public TextView leftArrow;
        public TextView rightArrow;

        public CookStepDialog(Context context, int index) {
            super(context, R.style.CookStepDialogTheme);
            startIndex = index;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.cook_step_dialog);

            Resources res = getContext().getResources();
            Window window = getWindow();
            window.setLayout(res.getDimensionPixelOffset(R.dimen.dimen_1600),
                    res.getDimensionPixelOffset(R.dimen.dimen_900));

            leftArrow = (TextView) findViewById(R.id.left_arrow);
            rightArrow = (TextView) findViewById(R.id.right_arrow);
            leftArrow.setTypeface(FoodsModule.instance.iconFont);
            rightArrow.setTypeface(FoodsModule.instance.iconFont);

            stepPager = (ViewPager) findViewById(R.id.cook_step_container);
            stepPager.setAdapter(new CookStepPagerAdapter());
            stepPager.setOffscreenPageLimit(1);
            stepPager.addOnPageChangeListener(this);

            // Called directly because setCurrentItem on the page already current, such as 0,
            // reports no selection, and the arrows must still be set.
            onPageSelected(startIndex);
            stepPager.setCurrentItem(startIndex, false);
        }

        @Override
        public void onPageSelected(int position) {
            // Example with 5 steps: page 0 shows only the right arrow, page 4 only the left, and
            // pages 1 to 3 show both. Position 0 is tested first, so it decides the case when
            // there is a single step.
            if (position == 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else if (position == stepPager.getAdapter().getCount() - 1) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    }

    /**
     * Reads the recipe's "cook_step" list when it is built, so recipe must already be set. That
     * holds because the dialog opens only from step views, which showRecipe adds.
     */
    public final class CookStepPagerAdapter extends PagerAdapter {

        public final ObjectList steps;

        /**
         * 3 is only the initial capacity. With an offscreen limit of 1, the pager keeps about the
         * current page and one neighbour on each side alive, and pages it destroys wait here for
         * reuse.
         */
        public final ArrayDeque<View> recycledViews = new ArrayDeque<>(3);

        public CookStepPagerAdapter() {
            this.steps = recipe.getList("cook_step");
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Try to get a view recycled.
            View view = recycledViews.pollFirst();
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.cook_step_item, container, false);
            }

            // Request the image.
            DataMap data = steps.getMapAt(position);
            TextView textStep = (TextView) view.findViewById(R.id.step);
            // The step number comes from the item's "position" field (0 if absent), not from the
            // pager index.
            textStep.setText(view.getResources().getString(R.string.cook_step_format,
                    JsonUtil.asInt(data.entries.get("position"), 0),
                    JsonUtil.asText(data.entries.get("content"), "")));

            String url = JsonUtil.asText(data.entries.get("image"), null);
            ImageLoader.RequestBuilder builder = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, url);
            // OR keeps the builder's other options and adds the cache flag.
            builder.options |= BaseTaskLoader.LOAD_CACHE_FLAG;
            builder.setTransformer(R.xml.recipe_params);
            builder.setErrorImage(R.drawable.ic_placeholder);
            // The loaded bitmap comes back through onResult, with this image view as the request.
            builder.callback = RecipeDetailActivity.this;
            builder.into(view.findViewById(R.id.image));

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);

            // Recycle the view.
            recycledViews.offerLast(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_detail);

        startTime=System.currentTimeMillis();


        // Construct statistic values.
        Intent intent = getIntent();
        // A missing extra gives id 0, which is still used for both the favorite lookup and the
        // request URL.
        final int recipeId = intent.getIntExtra("id", 0);
        // Path values from the intent form the base of the statistics event, and onDestroy copies
        // them.
        statisticValues = PlayerUtils.getPathValues(intent);

        container = findViewById(R.id.recipe_container);

        cookStepContainer = (GridLayout) container.findViewById(R.id.cook_step_container);

        favoriteButton = (TextView) container.findViewById(R.id.recipe_favorite);
        favoriteButton.setTypeface(FoodsModule.instance.iconFont);
        favoriteButton.setOnClickListener(this);

        // Init the favorite state.
        favoriteId = FoodsUtils.findFavoriteId(Integer.toString(recipeId), 1);
        updateFavoriteButton();

        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);

        // Request the data.
        RecipeDetailTask task = new RecipeDetailTask(this);
        // The task's result comes back to showRecipe through onPostExecute.
        task.execute(new String[] {"http://api.example/food/recipe/detail/?id=" + recipeId});
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.recipe_favorite) {
            // Toggle. From -1, the id returned by insertFavorite is stored. Otherwise the stored
            // id is handed to deleteFavoriteById and the state returns to -1.
            if (favoriteId == -1L) {
                favoriteId = FoodsUtils.insertFavorite(recipe, 1);
            } else {
                FoodsUtils.deleteFavoriteById(favoriteId);
                favoriteId = -1L;
            }
            updateFavoriteButton();
        } else {
            // Only step views and the favorite button register this listener. Step views sit in
            // cookStepContainer in list order, so their zero-based index is the dialog page: the
            // third step gives index 2.
            int index = cookStepContainer.indexOfChild(view);
            CookStepDialog dialog = new CookStepDialog(this, index);
            dialog.show();
        }
    }

    @Override
    public void onResult(Object cookie, Object[] params, Object request, Object result, int src) {
        // Every image loaded through the builder in the step adapter lands here.
        Bitmap bmp = (Bitmap) result;
        setImage(params, request, bmp);
    }

    public void setImage(Object[] params, Object request, Bitmap result) {
        // The request is the view given to builder.into. A null bitmap shows the error drawable
        // that DrawableUtils builds from params, centred rather than cropped.
        ImageView imageView = (ImageView) request;
        if (result == null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageDrawable(DrawableUtils.getDrawable(params));
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nothing is reported when the recipe never loaded.
        if (recipe != null) {
            // Working on a copy leaves statisticValues unchanged.
            ContentValues values = new ContentValues(statisticValues);
            values.put("content_id", JsonUtil.asText(recipe.entries.get("recipe_id"), ""));

            // For example, a start at 10,000 ms and a destroy at 100,000 ms give a play_time of
            // 90,000.
            long playTime = System.currentTimeMillis() - startTime;
            values.put("play_type", "1");
            values.put("play_time", playTime);
            FoodsUtils.putCommonParams(values, 0);

            Log.i("StatisticUtils","food_play = "+values.toString());
            StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_play", values);
        }
    }


    public final void showRecipe(DataMap data) {
        ((LoadingView) findViewById(R.id.loading_view)).removeFromParent();
        if (data == null) {
            findViewById(R.id.error_view).setVisibility(View.VISIBLE);
            return;
        }
        recipe = data;

        Resources res = getResources();
        LayoutInflater inflater = getLayoutInflater();

        container.setVisibility(View.VISIBLE);
        // Recipe term.
        RecipeItemView itemView = (RecipeItemView) container.findViewById(R.id.recipe_item);
        itemView.setData(data);
        itemView.requestFocus();

        // Recipe major.
        ObjectList majorList = data.getList("major");
        GridLayout majorContainer = (GridLayout) container.findViewById(R.id.major_container);
        // Id 1 is the first cook step view, because the step loop below sets ids to i + 1.
        majorContainer.setNextFocusDownId(1);
        // Each ingredient cell gets an equal share of the screen width, less a margin on both
        // sides. For example, 1920 px with a 100 px margin across 4 columns gives (1920 - 200) / 4
        // = 430 px.
        final int width = res.getDisplayMetrics().widthPixels -
                res.getDimensionPixelOffset(R.dimen.dimen_113) * 2;
        final int itemWidth = (int) ((float) width / majorContainer.getColumnCount());
        // Set data.
        for (int i = 0, size = majorList.size(); i < size; i++) {
            DataMap majorData = majorList.getMapAt(i);
            TextView majorView = (TextView) inflater.inflate(
                    R.layout.recipe_major_item, majorContainer, false);

            majorView.setText(res.getString(R.string.recipe_major_format,
                    JsonUtil.asText(majorData.entries.get("title"), ""),
                    JsonUtil.asText(majorData.entries.get("note"), "")));

            majorView.getLayoutParams().width = itemWidth;
            majorContainer.addView(majorView);
        }

        // Cook step.
        ObjectList stepList = data.getList("cook_step");
        for (int i = 0, size = stepList.size(); i < size; i++) {
            DataMap stepData = stepList.getMapAt(i);
            View stepView = inflater.inflate(R.layout.recipe_cook_step_item, cookStepContainer, false);
            // Ids run from 1 to n, so the first step matches the focus target set on the
            // ingredient grid.
            stepView.setId(i + 1);
            stepView.setOnClickListener(this);

            TextView textStep = (TextView) stepView.findViewById(R.id.step);
            textStep.setText(res.getString(R.string.recipe_cook_step_format,
                    JsonUtil.asInt(stepData.entries.get("position"), 0)));

            TextView title = (TextView) stepView.findViewById(R.id.title);
            title.setText(JsonUtil.asText(stepData.entries.get("content"), ""));

            // The smaller "thumb" is preferred, and "image" is used when thumb is missing or
            // empty.
            String url = JsonUtil.asText(stepData.entries.get("thumb"), null);
            if (TextUtils.isEmpty(url)) {
                url = JsonUtil.asText(stepData.entries.get("image"), "");
            }
            PlayerUtils.loadImageSized(url, R.xml.recipe_params_small, R.drawable.ic_placeholder,
                    stepView.findViewById(R.id.image));

            cookStepContainer.addView(stepView);
        }
    }

    /**
     * -1 shows the add-favorite label; any stored id shows the saved label.
     */
    public final void updateFavoriteButton() {
        if (favoriteId == -1L) {
            favoriteButton.setText(R.string.menu_favorite);
        } else {
            favoriteButton.setText(R.string.favorite_ok);
        }
    }
}
