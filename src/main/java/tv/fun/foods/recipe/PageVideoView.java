/*
 * Shows videos for one tag in a four-column grid and fetches them from a remote service one page
 * at a time. bind stores the loader, builds a base query holding the tag, and requests page 0.
 * Each createPage call adds 1-based paging parameters to that query and starts an asynchronous
 * load, passing the page index along as the load's tag. onLoaded uses that index to size the
 * adapter from the first page's total, or to show the empty-state view. It then hands each page's
 * rows to the paged adapter. A click opens the video's detail screen with the view's extras plus a
 * section title.
 */
package tv.fun.foods.recipe;

import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.ItemProvider;
import app.media.JsonUtil;
import app.media.ObjectList;
import app.media.PagedRecyclerAdapter;
import app.media.PlayerUtils;
import app.media.RecyclerFrameLayout;
import app.media.TitleViewHolder;
import app.media.VideoViewHolder;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.PageGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.fun.foods.R;

public class PageVideoView extends RecyclerFrameLayout {

    public String baseUrl;
    public VideoAdapter adapter;
    public DataLoader<String, DataMap> loader;

    public PageVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new PageGridLayoutManager(getContext(), 4));
        FoodsUtils.setFocusedChildDrawingOrder(recyclerView);
    }

    @Override
    public void bind(DataLoader<String, DataMap> loader, ContentValues extras, String tag) {
        super.bind(loader, extras, tag);
        // The loader is kept because every later createPage call issues its request through it.
        this.loader = loader;
        // appendQueryParameter encodes the tag, so spaces or ampersands in it cannot break the
        // query.
        baseUrl = Uri.parse("http://video.example/orange/vretrieve?vtype=1048,1049")
                .buildUpon().appendQueryParameter("tag", tag)
                .toString();
        // The first page is requested as soon as the view is bound; onFinishInflate must already
        // have run, because the adapter is created there.
        adapter.createPage(0, 0, 64);
    }

    public final class VideoAdapter extends PagedRecyclerAdapter implements OnClickListener, DataLoader.LoadCallback {

        public VideoAdapter() {
            super(8, 64, 64, 4);
        }

        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request, Object tag, Object result) {
            final DataMap data = (DataMap) result;
            ObjectList list = JsonUtil.getArray(data, "data");

            // The tag is the boxed page index that createPage passed to loader.load.
            int page = (Integer) tag;
            // Only the first page decides between the empty-state view and the grid, and it sets
            // the total item count.
            if (page == 0) {
                if (FoodsUtils.sizeOf(list) == 0) {
                    // Nothing to show: hide the list and reveal the empty-state view
                    recyclerView.setVisibility(GONE);
                    getChildAt(0).setVisibility(VISIBLE);
                } else {
                    // A missing totalnum resets the adapter to zero items.
                    resetWithCount(JsonUtil.asInt(data.entries.get("totalnum"), 0));
                }
            }
            // Every page, including an empty first one, is reported so the paged adapter records
            // it as loaded.
            onPageLoaded(page, FoodsUtils.asNonEmptyList(list), null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.video_item, parent, false);
            view.setOnClickListener(this);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final DataMap data = (DataMap) getItem(position);
            ((TitleViewHolder) holder).bind(data);
        }

        /**
         * Page numbers sent to the server are 1-based: page 0 requests pg=1 and page 2 requests
         * pg=3.
         */
        @Override
        public ItemProvider<DataMap> createPage(int page, int current, int count) {
            // The first page uses its own size, later pages the regular page size
            final String url = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("pg", Integer.toString(page + 1))
                    .appendQueryParameter("pz", Integer.toString(page > 0 ? pageSize : firstPageOffset))
                    .toString();
            // The request is keyed by its full URL, and the page index travels as the tag so
            // onLoaded knows which page arrived.
            loader.load(url, FoodsRequestLoader.instance, this, page);
            // It returns null because the rows arrive asynchronously through onLoaded and
            // onPageLoaded.
            return null;
        }

        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Clicks on views that no longer map to an adapter position are ignored.
            if (position != RecyclerView.NO_POSITION) {
                DataMap data = (DataMap) getItem(position);
                if (data != null) {
                    // A copy of the extras receives this screen's floor1 title, so the shared
                    // values stay unchanged.
                    ContentValues values = new ContentValues(extras);
                    values.put("floor1", getResources().getString(R.string.list_video_title));
                    PlayerUtils.openVideoDetailFromItem(getContext(), data, values, position);
                }
            }
        }
    }
}
