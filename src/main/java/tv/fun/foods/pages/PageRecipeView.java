/*
 * Shows recipe categories as a focusable title list and a 6-span grid of sub-tags. deliver stores
 * the loader and url, and the first setActive(true) loads the titles into TitleFocusHandler. Its
 * onLoaded sets the title data and loads the first tag's tree into RecipeAdapter. When focus moves
 * to another title, that tag's load is posted 500 ms later and any pending one is cancelled, so
 * only a title where focus rests is fetched. RecipeAdapter flattens each item's subTags under a
 * title row, and a click opens a recipe list with floor and title details in params.
 */
package tv.fun.foods.pages;

import app.media.AssetFileCache;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.JsonUtil;
import app.media.MediaController;
import app.media.ObjectList;
import app.media.PlayerUtils;
import app.media.SmallCardViewHolder;
import app.media.TitleAdapter;
import app.media.TitleViewHolder;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.RecipeGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tv.fun.foods.R;

public class PageRecipeView extends LinearLayout implements MediaController {

    public RecyclerView titleView;
    public TitleFocusHandler titleHandler;
    public FocusLinearLayoutManager titleLayout;
    public RecyclerView contentView;
    public RecipeAdapter contentAdapter;
    public ContentValues params;
    public String pageUrl;
    public DataLoader<String, DataMap> dataLoader;

    public PageRecipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageRecipeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();
        titleView = (RecyclerView) findViewById(R.id.page_recipe_title);
        titleHandler = new TitleFocusHandler(titleView);
        titleLayout = new FocusLinearLayoutManager(context);
        titleView.setLayoutManager(titleLayout);
        contentAdapter = new RecipeAdapter();
        contentView = (RecyclerView) findViewById(R.id.page_recipe_content);
        contentView.setItemAnimator(null);
        contentView.setHasFixedSize(true);
        contentView.setAdapter(contentAdapter);
        // With 6 spans, title rows fill a whole line and cards take one span each, so up to 6
        // cards share a line.
        RecipeGridLayoutManager gridLayoutManager = new RecipeGridLayoutManager(getContext(), 6);
        gridLayoutManager.setSpanSizeLookup(new RecipeSpanSizeLookup());
        contentView.setLayoutManager(gridLayoutManager);
        FoodsUtils.setFocusedChildDrawingOrder(contentView);
    }

    /**
     * Requires dataLoader from deliver. Index 0, the first title, is read through the
     * AssetFileCache "page_recipe_contents", while any other index goes to
     * FoodsRequestLoader.instance; results land in contentAdapter.
     */
    public final void loadTag(int tagId, int index) {
        String url = "http://api.example/food/recipe/toptag/tree?id=" + tagId;
        dataLoader.load(url, index == 0 ? new AssetFileCache("page_recipe_contents") : FoodsRequestLoader.instance, contentAdapter, null);
    }

    @Override
    public void deliver(DataLoader<String, DataMap> loader, DataMap data) {
        dataLoader = loader;
        contentView.addOnScrollListener(new OnContentScrollListener());
        pageUrl = JsonUtil.asText(data.entries.get("url"), "");
        params = new ContentValues();
        params.put("is_hp", JsonUtil.asText(data.entries.get("name"), ""));
    }

    @Override
    public void setActive(boolean visible) {
        // the titles are loaded the first time the page becomes visible
        if (pageUrl != null && visible) {
            // The titles load only once; clearing pageUrl makes later visible calls skip it.
            dataLoader.load(pageUrl, new AssetFileCache("page_recipe_titles"), titleHandler, null);
            pageUrl = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        contentView.scrollToPosition(0);
        return false;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void focusContent() {
        contentView.requestFocus();
    }


    /**
     * Delayed load of one tag; setting cancelled makes run do nothing even if removeCallbacks came
     * too late to unpost it.
     */
    public final class PendingFocusRunnable implements Runnable {

        public final int tagId;
        public final int position;
        public boolean cancelled;

        public PendingFocusRunnable(int tagId, int position) {
            this.tagId = tagId;
            this.position = position;
        }

        @Override
        public void run() {
            if (!cancelled) {
                loadTag(tagId, position);
            }
        }
    }

    public final class RecipeAdapter extends RecyclerView.Adapter implements DataLoader.LoadCallback, View.OnClickListener {
        public ObjectList items;

        {
            // Starting from the empty list lets the grid report zero items before any tag loads.
            items = JsonUtil.EMPTY;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Items without "@viewType" are cards, type 1; only rows from addTitle are type 0.
            return JsonUtil.getInt(items.getMapAt(position), "@viewType", 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DataMap data = items.getMapAt(position);
            ((TitleViewHolder) holder).bind(data);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Title rows get no click listener, so only cards react to clicks.
            if (viewType == 0) {
                return new TitleViewHolder(inflater.inflate(R.layout.recipe_title_item, parent, false));
            } else {
                View itemView = inflater.inflate(R.layout.recipe_item_view, parent, false);
                itemView.setOnClickListener(this);
                return new SmallCardViewHolder(itemView);
            }
        }

        @Override
        public void onClick(View v) {
            DataMap data = items.getMapAt(contentView.getChildAdapterPosition(v));
            if (data != null) {
                params.put("floor", JsonUtil.asText(data.entries.get("@floor"), ""));
                // "level_1" takes the name of the title at the focused position in the title list.
                params.put("level_1", JsonUtil.asText(titleHandler.data.getMapAt(titleLayout.getFocusedPosition()).entries.get("name"), ""));
                PlayerUtils.openRecipeList(getContext(), JsonUtil.asInt(data.entries.get("id"), 0),
                        JsonUtil.asText(data.entries.get("name"), ""),
                        params, JsonUtil.asInt(data.entries.get("@addr"), 0));
            }
        }

        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request, Object tag, Object data) {
            DataMap body = JsonUtil.getObject((DataMap) data, "data");
            ObjectList items = JsonUtil.getArray(body, "items");
            int count = FoodsUtils.sizeOf(items);
            // An empty or missing item list keeps the items already shown.
            if (count == 0) return;

            // A fresh list replaces the old one; items without subTags are skipped, and a group
            // with an empty name adds its cards without a title row.
            this.items = new ObjectList();
            for (int i = 0; i < count; i++) {
                DataMap row = items.getMapAt(i);
                ObjectList subTags = row.getList("subTags");
                if (subTags != null) {
                    String name = JsonUtil.asText(row.entries.get("name"), "");
                    if (!TextUtils.isEmpty(name)) addTitle(this.items, name);
                    addItems(this.items, subTags, name);
                }
            }
            // The grid returns to the top before the new tag's items are shown.
            contentView.scrollToPosition(0);
            notifyDataSetChanged();
        }
    }

    public static void addTitle(ObjectList into, String title) {
        DataMap row = new DataMap();
        row.entries.put("@viewType", 0);
        row.entries.put("title", title);
        into.items.add(row);
    }

    public static void addItems(ObjectList into, ObjectList subTags, String title) {
        int count = subTags.size();
        for (int i = 0; i < count; i++) {
            DataMap row = subTags.getMapAt(i);
            row.entries.put("@floor", title);
            // "@addr" is the card's index within its own group, e.g. the third sub-tag gets 2, and
            // "@floor" is the group name.
            row.entries.put("@addr", i);
            into.items.add(row);
        }
    }

    public final class TitleFocusHandler extends TitleAdapter {

        public PendingFocusRunnable pendingFocus;

        public TitleFocusHandler(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request, Object tag, Object data) {
            DataMap body = JsonUtil.getObject((DataMap) data, "data");
            if (body != null) {
                // The first title is loaded at once, with no 500 ms delay.
                setData(body.getList("items"), 0);
                loadTag(idOf(0), 0);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                int lastFocused = titleLayout.getFocusedPosition();
                int focused = titleLayout.setFocusedChild(v);
                // Selection moves from the old title to the new one only when focus actually
                // changed position.
                if (lastFocused != focused) {
                    setSelected(focused, true);
                    setSelected(lastFocused, false);
                    PendingFocusRunnable pending = pendingFocus;
                    if (pending != null) {
                        pending.cancelled = true;
                        removeCallbacks(pending);
                    }
                    // load the focused tag only once focus has rested on it
                    pendingFocus = new PendingFocusRunnable(idOf(focused), focused);
                    postDelayed(pendingFocus, 500L);
                }
            }
        }

        public final int idOf(int index) {
            // A title without an "id" gives 0.
            return JsonUtil.asInt(data.getMapAt(index).entries.get("id"), 0);
        }
    }


    public final class RecipeSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return contentAdapter.getItemViewType(position) == 0 ? 6 : 1;
        }
    }
}
