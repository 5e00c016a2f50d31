/*
 * Shows recipes as a four-column paged grid and switches to the layout's first child, an
 * empty-state view, when there is nothing to list. The adapter and layout manager only exist after
 * inflation, so setItems must come after onFinishInflate. Each cell sets the recipe name on two
 * title views and loads its cover image asynchronously. The holder is the loader's callback, so
 * the loaded bitmap or a fallback drawable reaches the cell there. A click maps the cell back to
 * its list entry and opens that recipe's detail screen with the view's extras plus a section
 * title.
 */
package tv.fun.foods.recipe;

import app.media.CachedAsyncLoader;
import app.media.DrawableUtils;
import app.media.FoodsUtils;
import app.media.ImageLoader;
import app.media.JsonUtil;
import app.media.ObjectList;
import app.media.DataMap;
import app.media.PlayerUtils;
import app.media.RecyclerFrameLayout;
import app.media.TitleImageHolder;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.PageGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class PageRecipeView extends RecyclerFrameLayout {

    public RecipeAdapter adapter;

    public PageRecipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageRecipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The adapter is created here, so it stays null until inflation finishes and setItems
        // cannot be used before then.
        adapter = new RecipeAdapter();
        recyclerView.setAdapter(adapter);
        // Four spans per row make the grid four columns wide.
        recyclerView.setLayoutManager(new PageGridLayoutManager(getContext(), 4));
        FoodsUtils.setFocusedChildDrawingOrder(recyclerView);
    }

    /**
     * An empty or missing list leaves the adapter's previous items in place and only swaps which
     * view is visible.
     */
    public final void setItems(ObjectList list) {
        if (FoodsUtils.sizeOf(list) == 0) {
            // Nothing to show: hide the list and reveal the empty-state view
            recyclerView.setVisibility(GONE);
            getChildAt(0).setVisibility(VISIBLE);
        } else {
            // The list is shared, not copied, and notifyDataSetChanged rebinds every visible cell
            // against it.
            adapter.items = list;
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(VISIBLE);
            getChildAt(0).setVisibility(GONE);
        }
    }

    public static final class RecipeHolder extends TitleImageHolder implements CachedAsyncLoader.LoadCallback {

        public RecipeHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onResult(Object key, Object[] data, Object opaque, Object result, int flags) {
            final Bitmap bitmap = (Bitmap) result;
            // With no bitmap, the drawable built from the callback data is shown centered and
            // unscaled; a loaded bitmap is cropped to fill the cell instead.
            if (bitmap == null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageDrawable(DrawableUtils.getDrawable(data));
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public void bind(DataMap data) {
            // A missing name falls back to an empty string, and the same text goes to both title
            // views.
            String title = JsonUtil.asText(data.entries.get("name"), "");
            titleView.setText(title);
            singleTitleView.setText(title);

            final ImageLoader.RequestBuilder builder = FoodsModule.instance.imageLoader
                    .newRequest(R.xml.default_loader, JsonUtil.asText(data.entries.get("cover_img"), null));
            builder.setTransformer(R.xml.recipe_params);
            builder.setErrorImage(R.drawable.ic_placeholder);
            // The callback is set before into() so the load's result reaches onResult on this
            // holder.
            builder.callback = this;
            builder.into(imageView);
        }
    }

    public final class RecipeAdapter extends RecyclerView.Adapter implements OnClickListener {
        /**
         * It starts non-null, so getItemCount can call size() before setItems runs.
         */
        public ObjectList items = JsonUtil.EMPTY;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.recipe_favorite_item, parent, false);
            // The adapter is the shared click listener for every cell, and each click is mapped
            // back to its position in onClick.
            view.setOnClickListener(this);
            return new RecipeHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((RecipeHolder) holder).bind(items.getMapAt(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onClick(View view) {
            // The position comes from the clicked view's place in the adapter, so it matches the
            // current items list.
            int pos = recyclerView.getChildAdapterPosition(view);
            DataMap data = items.getMapAt(pos);
            // If no map is found at that position, the click does nothing.
            if (data != null) {
                // The view's extras are copied so adding floor1 for this click leaves the shared
                // values unchanged.
                ContentValues values = new ContentValues(extras);
                values.put("floor1", getResources().getString(R.string.list_recipe_title));
                PlayerUtils.openRecipeDetail(getContext(),
                        JsonUtil.asInt(data.entries.get("recipe_id"), 0), values, pos);
            }
        }
    }
}
