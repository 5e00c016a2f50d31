/*
 * Shows the food home page as a 12-span grid in a RecyclerView, with a RecommendView video tile
 * possibly first. deliver stores the loader and page url, and the first setActive(true) starts the
 * load. Its onLoaded reaches renderRows, which turns each server row into title and item entries
 * tagged with "@viewType", "@floor" and "@addr". It then builds a MainAdapter whose page 0 is
 * those rows and whose other pages go through loadPage. The shared scrollY, kept by the scroll
 * listener and read by resume, decides whether the top RecommendView plays or stops, and clicks
 * pass params to PlayerUtils.
 */
package tv.fun.foods.pages;

import app.media.AssetFileCache;
import app.media.BaseTaskLoader;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsUtils;
import app.media.ItemProvider;
import app.media.JsonUtil;
import app.media.MediaController;
import app.media.ObjectList;
import app.media.PagedFoodsAdapter;
import app.media.PlayerUtils;
import app.media.LogHelper;
import app.media.TitleViewHolder;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecipeGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class PageMainView extends FrameLayout implements MediaController, DataLoader.LoadCallback {

    private static final String TAG = "PageMainView";

    public RecyclerView contentView;
    public MainAdapter adapter;
    /**
     * Extra values sent with every detail screen opened from this page: "is_hp" is set once in
     * deliver, and "floor" is rewritten on each click.
     */
    public ContentValues params;
    /**
     * Non-null only until the first visible setActive, so it doubles as a load-once flag.
     */
    public String pageUrl;
    public DataLoader<String, DataMap> dataLoader;

    public int scrollY; // accumulated vertical scroll offset
    public boolean visible;
    public String floorTitle;

    public PageMainView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        contentView = (RecyclerView) findViewById(R.id.page_main_content);
        contentView.setHasFixedSize(true);
        contentView.setItemAnimator(null);
        // The grid uses 12 spans. Each item's width comes from FoodsUtils.getSpanCount for its view
        // type.
        RecipeGridLayoutManager gridLayoutManager = new RecipeGridLayoutManager(getContext(), 12);
        gridLayoutManager.setSpanSizeLookup(new MainSpanSizeLookup());
        contentView.setLayoutManager(gridLayoutManager);
        contentView.addOnScrollListener(new MainScrollListener());
        FoodsUtils.setFocusedChildDrawingOrder(contentView);
    }

    @Override
    public void deliver(DataLoader<String, DataMap> loader, DataMap data) {
        // deliver only records the loader and url. Nothing is fetched until setActive(true).
        dataLoader = loader;
        // A missing "url" or "name" becomes empty text rather than null.
        pageUrl = JsonUtil.asText(data.entries.get("url"), "");
        params = new ContentValues();
        params.put("is_hp", JsonUtil.asText(data.entries.get("name"), ""));
    }

    @Override
    public void onLoaded(Object key, DataLoader.LoadRequest request, Object tag, Object data) {
        // Reached from the load started in setActive, which passes this view as the callback.
        renderRows((DataMap) data);
    }

    @Override
    public void setActive(boolean visible) {
        // the page contents are loaded the first time the page becomes visible
        if (pageUrl != null && visible) {
            // The AssetFileCache named "page_main_contents" is handed to the loader with this
            // request.
            dataLoader.load(pageUrl, new AssetFileCache("page_main_contents"), this, null);
            // Clearing the url makes every later setActive call skip the load, while the video
            // handling below still runs.
            pageUrl = null;
        }
        this.visible = visible;
        RecommendView recommend = getRecommendView();
        if (visible) {
            if (recommend != null) recommend.playFspUrl();
        } else {
            if (recommend != null) recommend.stopVideo();
        }
    }

    @Override
    public boolean onBackPressed() {
        // The offset is zeroed together with the jump to the top, so resume treats the list as at
        // the top and may restart the video.
        scrollY = 0;
        contentView.scrollToPosition(0);
        return false;
    }

    @Override
    public void pause() {
        RecommendView recommend = getRecommendView();
        if (recommend != null) recommend.stopVideo();
    }

    @Override
    public void resume() {
        // The video restarts only when the list is at the top and the recommend view already holds
        // data; otherwise it stays stopped.
        if (scrollY == 0) {
            RecommendView recommend = getRecommendView();
            if (recommend != null) {
                if (recommend.currentData != null) {
                    recommend.playFspUrl();
                }
            }
        }
    }

    @Override
    public void focusContent() {
        RecommendView recommend = getRecommendView();
        if (recommend != null) recommend.playerFocus.requestFocus();
    }

    public final RecommendView getRecommendView() {
        // Child 0 is the first attached view, not adapter position 0, so once the top row scrolls
        // out and is detached this returns null.
        View first = contentView.getChildAt(0);
        return (first instanceof RecommendView) ? (RecommendView) first : null;
    }

    public final String addTitleRow(ObjectList into, DataMap map) {
        String title = JsonUtil.asText(map.entries.get("title"), "");
        DataMap row = new DataMap();
        // View type 0 marks a title row.
        row.entries.put("@viewType", 0);
        row.entries.put("title", title);
        into.items.add(row);
        return title;
    }

    public final String floorOf(DataMap map) {
        String floor = JsonUtil.asText(map.entries.get("@floor"), "");
        // Entries not built by addFloorItems have no "@floor", so they fall back to floorTitle,
        // which may still be null before any "web" row.
        return TextUtils.isEmpty(floor) ? floorTitle : floor;
    }

    /**
     * Takes at most count entries from the row's "data" list, e.g. count 6 with 4 entries adds 4.
     * It writes the tags into those maps in place, so the source maps change too.
     */
    public final void addFloorItems(ObjectList into, DataMap root, int count, int viewType) {
        ObjectList data = root.getList("data");
        String floor = JsonUtil.asText(root.entries.get("name"), "");
        int min = Math.min(count, data.size());
        for (int i = 0; i < min; i++) {
            DataMap map = data.getMapAt(i);
            // Every floor item gets address 1, so onClick uses it instead of computing an address
            // from the position.
            map.entries.put("@addr", 1);
            map.entries.put("@floor", floor);
            map.entries.put("@viewType", viewType);
            into.items.add(map);
        }
    }

    public void renderRows(DataMap result) {
        // Rows are read from data.rows; when there are none, the page and adapter stay as they
        // were.
        ObjectList data = JsonUtil.getArray(JsonUtil.getObject(result, "data"), "rows");
        int count = FoodsUtils.sizeOf(data);
        if (count > 0) {
            ObjectList pagedRows = new ObjectList();
            String queryUrl = null;
            for (int i = 0; i < count; i++) {
                DataMap row = data.getMapAt(i);
                String template = JsonUtil.asText(row.entries.get("style_template"), "");
                int viewType;
                switch (template) {
                    case "web":
                        viewType = 0;
                        break;
                    case "fixed":
                        viewType = 1;
                        break;
                    case "star":
                        viewType = 2;
                        break;
                    case "general14":
                        viewType = 3;
                        break;
                    case "general18":
                        viewType = 4;
                        break;
                    case "video_playlist":
                        viewType = 5;
                        break;
                    default:
                        viewType = -1;
                        break;
                }
                // The template's view type only picks a layout here; items get their own type,
                // e.g. "star" adds a title plus up to 6 items of type 3, "general18" a title plus
                // up to 4 of type 2, and "video_playlist" becomes a single row of type 7.
                switch (viewType) {
                    case 0:
                        // A "web" row adds only a title. Its title becomes floorTitle and its url
                        // the query url for later pages; a later "web" row overwrites both.
                        floorTitle = addTitleRow(pagedRows, row);
                        queryUrl = JsonUtil.asText(row.entries.get("url"), "");
                        break;
                    case 1:
                        addFloorItems(pagedRows, row, 6, 1);
                        break;
                    case 2:
                        addTitleRow(pagedRows, row);
                        addFloorItems(pagedRows, row, 6, 3);
                        break;
                    case 3:
                        addTitleRow(pagedRows, row);
                        addFloorItems(pagedRows, row, 3, 4);
                        break;
                    case 4:
                        addTitleRow(pagedRows, row);
                        addFloorItems(pagedRows, row, 4, 2);
                        break;
                    case 5:
                        row.entries.put("@viewType", 7);
                        pagedRows.items.add(row);
                        break;
                    default:
                        // Any unknown template aborts the whole render, and no adapter is set.
                        throw new IllegalArgumentException(LogHelper.concat("Unknown style template = ", template));
                }
            }
            Pair<ObjectList, String> pagedRowsAndQueryUrl = new Pair<>(pagedRows, queryUrl);
            // count now means parsed entries, not server rows; e.g. a "star" row with 6 items
            // counts 7.
            count = pagedRows.size();
            // The parsed entry count is passed to the adapter as its start position.
            adapter = new MainAdapter(count, pagedRowsAndQueryUrl);
            contentView.setAdapter(adapter);
            // 900 positions are reserved beyond the parsed rows, e.g. 20 parsed rows give an
            // adapter count of 920.
            int targetCount = 30 * 30;
            adapter.resetWithCount(count + targetCount);
            // Page 0 is delivered right away from the parsed rows, with no request.
            adapter.onPageLoaded(0, adapter.pagedRows, null);
            Log.i(TAG, "mainPage size = " + adapter.pagedRows.getCount());
        }
    }

    public final class MainSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // The span size comes from each position's view type, out of the 12 grid spans.
            return FoodsUtils.getSpanCount(adapter.getItemViewType(position));
        }
    }

    public final class MainScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Summing each dy tracks the offset, so a return to the exact top brings it back to 0.
            scrollY += dy;
            RecommendView recommend = getRecommendView();
            if (recommend != null) {
                // At the top, the video replays with playType "5"; any other offset stops it.
                if (scrollY == 0) {
                    recommend.playType = "5";
                    recommend.playFspUrl();
                } else {
                    recommend.stopVideo();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The default image loader is put into its loading state while the list moves and back
            // to idle once scrolling settles.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                BaseTaskLoader loader = FoodsModule.instance.imageLoader.loaders.get(R.xml.default_loader, null);
                if (loader != null) loader.setLoading();
            } else {
                BaseTaskLoader loader = FoodsModule.instance.imageLoader.loaders.get(R.xml.default_loader, null);
                if (loader != null) loader.setIdle();
            }
        }
    }

    /**
     * Pages rows in past the parsed page 0, binds every item through TitleViewHolder, and opens
     * the matching detail screen on click.
     */
    public final class MainAdapter extends PagedFoodsAdapter implements View.OnClickListener {
        public final ItemProvider<DataMap> pagedRows;

        public MainAdapter(int startPos, Pair<ObjectList, String> pagedRowsAndQueryUrl) {
            super(10, startPos, 30, 2);
            // Later pages are requested against the url of the last "web" row; without one it
            // stays null.
            baseUrl = pagedRowsAndQueryUrl.second;
            // This takes the outer dataLoader. It is already set, because renderRows runs from a
            // load that setActive starts with it.
            loader = dataLoader;
            pagedRows = FoodsUtils.asNonEmptyList(pagedRowsAndQueryUrl.first);
        }

        @Override
        public ItemProvider<DataMap> createPage(int pageIndex, int startIndex, int size) {
            // the first page holds the rows already parsed from the page data
            if (pageIndex == 0) {
                return pagedRows;
            }
            // Other pages go through loadPage with this adapter as the callback, and createPage
            // returns null for them.
            loadPage(pageIndex, null, this);
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = FoodsUtils.createViewHolder(LayoutInflater.from(getContext()), viewType, parent, this);
            View view = holder.itemView;
            if (view instanceof RecommendView) {
                ((RecommendView) view).dataSource = loader;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Items without a "@viewType" tag use type 5.
            return JsonUtil.getInt((DataMap) getItem(position), "@viewType", 5);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DataMap data = (DataMap) getItem(position);
            ((TitleViewHolder) holder).bind(data);
        }

        @Override
        public void onClick(View v) {
            TitleViewHolder holder = (TitleViewHolder) recyclerView.getChildViewHolder(v);
            if (holder != null) {
                int adapterPosition = holder.getAdapterPosition();
                // NO_POSITION, e.g. while the adapter is being reset, gives no data, so the click
                // is ignored.
                DataMap data = (DataMap) (adapterPosition != RecyclerView.NO_POSITION ? getItem(adapterPosition) : null);
                if (data != null) {
                    Context context = getContext();
                    int addr = JsonUtil.asInt(data.entries.get("@addr"), -1);
                    // Items without "@addr" get their position past the parsed rows, e.g. position
                    // 25 with 20 parsed rows gives 5.
                    if (addr == -1) addr = holder.getAdapterPosition() - pagedRows.getCount();
                    // params is shared by all clicks, so the floor keys are reset each time before
                    // the new floor is written.
                    params.remove("floor1");
                    params.put("floor", floorOf(data));
                    String actionType = JsonUtil.asText(data.entries.get("action_template"), "");
                    // Action types other than these five do nothing.
                    switch (actionType) {
                        case "anchor":
                            PlayerUtils.openAnchorDetailFromItem(context, data, params, addr);
                            break;
                        case "vplay":
                            PlayerUtils.openVideoDetailFromItem(context, data, params, addr);
                            break;
                        case "recipe":
                            PlayerUtils.openRecipeDetail(context, JsonUtil.asInt(data.entries.get("recipe_id"), 0), params, addr);
                            break;
                        case "history":
                            PlayerUtils.openHistory(context, 1, params, addr);
                            break;
                        case "channeltopicgroup":
                            PlayerUtils.openTopicGroupFromItem(context, data, params, addr);
                            break;
                    }
                }
            }
        }
    }
}
