/*
 * Shows one anchor's page: a header with the anchor's name, icon, blurb and play counts, an inline
 * video player, a play list of the anchor's videos, and a grid of related anchors followed by the
 * same videos. Loading an intent sends one loader request that first fetches up to six related
 * anchors and then the first page of videos; its callback fills the header and gives that page to
 * both adapters. Both adapters page through the same server pages, offset by one, and each passes
 * every page it loads to the other. The play list drives playback: playAt requests a video's info,
 * the activity's onLoaded binds it to the controller, and onClaritySelected gives the chosen
 * stream URL to the P2pLoader, whose onReady hands the stream to the VideoView. stateFlags decides
 * whether pause, resume and scrolling touch playback.
 */
package tv.fun.foods.ui;

import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.ImageTitleViewHolder;
import app.media.ItemProvider;
import app.media.JsonUtil;
import app.media.ObjectList;
import app.media.P2pLoader;
import app.media.PagedRecyclerAdapter;
import app.media.PlayerUtils;
import app.media.TitleViewHolder;
import app.media.BaseConnection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.PageGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.video.VideoView;
import tv.fun.foods.widget.DetailScrollView;
import tv.fun.foods.widget.VideoContainer;
import tv.fun.foods.widget.VideoControllerView;
import tv.fun.foods.widget.VideoMenuContainer;

/**
 * The activity is itself the callback for video-info loads, the player events, the P2pLoader, the
 * controller's navigation and the detail scroll view; page loads report to the inner callbacks
 * instead.
 */
public class AnchorDetailActivity extends Activity
        implements DataLoader.LoadCallback<String, DataMap>, View.OnClickListener,
        VideoMenuContainer.SelectionListener, VideoControllerView.NavigationListener,
        VideoView.OnVideoListener, P2pLoader.LoaderCallback, DetailScrollView.OnScrollListener {
    /** Set while the video should be playing; cleared when the player is scrolled out of view. */
    private static final int STATE_PLAYING = 2;
    /** Set on a new intent until the video info of the new content has loaded. */
    private static final int STATE_REFRESHING = 1;

    public ProgressBar progressBar;
    public View loadingView;
    public RecyclerView recommendList;
    public RecommendAdapter recommendAdapter;
    public VideoContainer videoContainer;
    public VideoView videoView;
    public VideoControllerView videoController;
    public View detailContainer;
    public View scrollView;
    public View focusView;
    public TextView subscribeButton;
    public RecyclerView playList;
    public PlayListAdapter playListAdapter;
    public FocusLinearLayoutManager playLayoutManager;

    /**
     * Runs page loads and video-info loads on the module's executor; it is shut down in onDestroy.
     */
    public DataLoader<String, DataMap> loader;
    /**
     * Path values read from the intent. Each report and each screen opened from here copies them
     * into a new ContentValues, so this map itself is not changed by those calls.
     */
    public ContentValues params;

    /**
     * Base URL for the anchor's video pages; loadPage appends the page number and size to it.
     */
    public String url;

    /** Metadata of the current video, used when reloading this video */
    public DataMap currentItem;

    /**
     * Bit set of STATE_PLAYING and STATE_REFRESHING; both can be set at the same time.
     */
    public int stateFlags;
    /**
     * Subscription row id for this anchor, or -1 when not subscribed; set after the page loads and
     * toggled by the subscribe button.
     */
    public long subscribeId;

    /**
     * Holds the stream task, the selected play-list position, the pending start position and the
     * buffer start time.
     */
    public P2pLoader playback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anchor_detail);
        playback = new P2pLoader(this);
        loader = new DataLoader<>(this, FoodsModule.executor);
        detailContainer = findViewById(R.id.anchor_detail_container);
        focusView = findViewById(R.id.detail_video_player_focus);
        focusView.setOnClickListener(this);
        // Starts D-pad focus on the player, so the centre key opens full screen first.
        focusView.requestFocus();
        subscribeButton = (TextView) detailContainer.findViewById(R.id.video_subscribe);
        subscribeButton.setTypeface(FoodsModule.instance.iconFont);
        subscribeButton.setOnClickListener(this);

        videoContainer = (VideoContainer) findViewById(R.id.detail_video_container);
        progressBar = (ProgressBar) videoContainer.findViewById(R.id.detail_video_progress);
        videoView = (VideoView) videoContainer.findViewById(R.id.detail_video_player);
        videoController = (VideoControllerView) videoContainer.findViewById(R.id.detail_video_controller);
        videoController.setup(videoView, this, this, false);
        videoView.setOnVideoListener(this);

        scrollView = findViewById(R.id.anchor_detail_scroll);
        ((DetailScrollView) scrollView).setOnScrollListener(this);
        loadingView = findViewById(R.id.loading_view);

        // One scroll listener instance is shared by both lists.
        RecyclerView.OnScrollListener scrollListener = new OnContentScrollListener();
        recommendAdapter = new RecommendAdapter();
        recommendList = (RecyclerView) findViewById(R.id.detail_video_list);
        recommendList.setAdapter(recommendAdapter);
        // No item animations, so the frequent notifyItemChanged calls on selection and pause
        // changes redraw rows in place.
        recommendList.setItemAnimator(null);
        recommendList.setHasFixedSize(true);
        recommendList.addOnScrollListener(scrollListener);
        FoodsUtils.setFocusedChildDrawingOrder(recommendList);
        // The grid has 12 spans; SpanLookup sets how many of them each view type takes.
        GridLayoutManager recommendLayout = new PageGridLayoutManager(this, 12);
        recommendLayout.setSpanSizeLookup(new SpanLookup());
        recommendList.setLayoutManager(recommendLayout);

        playListAdapter = new PlayListAdapter();
        playList = (RecyclerView) findViewById(R.id.detail_play_video_list);
        playList.setAdapter(playListAdapter);
        playList.setItemAnimator(null);
        playList.setHasFixedSize(true);
        playList.addOnScrollListener(scrollListener);
        playLayoutManager = new FallbackFocusLayoutManager(this);
        playList.setLayoutManager(playLayoutManager);

        // Runs the same load path that onNewIntent uses.
        loadIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Until playItem runs for the new content, resumePlayback will not rebind the previous
        // video in currentItem.
        stateFlags |= STATE_REFRESHING;
        loadIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the stream before the loader is shut down.
        stopPlayback();
        loader.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is clear after the player was scrolled out of view, where playback has already
        // been stopped.
        if ((stateFlags & STATE_PLAYING) != 0) {
            stopPlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((stateFlags & STATE_PLAYING) != 0) {
            resumePlayback();
        }
    }

    /**
     * An anchor tile, the label and a video tile can each take a different width, by view type.
     */
    public final class SpanLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return FoodsUtils.getSpanCount(recommendAdapter.getItemViewType(position));
        }
    }

    /**
     * Puts the screen back into its centred loading state and stops the current video before
     * asking for page 1 of the new anchor.
     */
    public final void loadIntent(Intent intent) {
        ((LinearLayout) findViewById(R.id.anchor_root)).setGravity(Gravity.CENTER);
        loadingView.setVisibility(View.VISIBLE);
        recommendList.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        // Stopping here also reports the stop event for the previous video while it is still
        // current.
        stopPlayback();

        params = PlayerUtils.getPathValues(intent);
        final String anchorId = intent.getStringExtra("anchorId");
        url = "http://media.example/orange/anchorvideo?id=" + anchorId;
        // A new RelateFetcher is made for each load, so its itemList always belongs to this
        // anchor.
        loadPage(1, new RelateFetcher(anchorId), new DataLoadCallback());
    }

    /**
     * Loader request that makes a second, blocking HTTP call for related anchors before the page
     * request itself is built.
     */
    public final class RelateFetcher extends FoodsRequestLoader {
        public ItemProvider<DataMap> itemList;
        public final String anchorId;

        public RelateFetcher(final String anchorId) {
            this.anchorId = anchorId;
        }

        @Override
        public BaseConnection createRequest(Context context, String url) throws IOException {
            final String relateUrl = "http://media.example/anchor/rand/relate?channel_id=22&id=" + anchorId;
            final BaseConnection request = new BaseConnection(relateUrl);

            // Both timeouts are ten seconds, in milliseconds.
            request.connection.setReadTimeout(10000);
            request.connection.setConnectTimeout(10000);
            DataMap jsonObj = request.fetch(null);
            final int retCode = JsonUtil.getInt(jsonObj, "retCode", 0);
            // Any other retCode leaves itemList null, and DataLoadCallback then shows the error
            // view.
            if (retCode == 200) {
                itemList = new RecommendItemList(jsonObj.getList("data"));
            }

            // The returned request is the video page request for the URL built by loadPage.
            return super.createRequest(context, url);
        }
    }

    /**
     * Holds at most six related anchors followed by one label item. With 10 children it has 7
     * items: anchors at 0 to 5 and the label at 6; with 2 children it has 3 items.
     */
    public static final class RecommendItemList implements ItemProvider<DataMap> {
        public final List<DataMap> list = new ArrayList<>();

        public RecommendItemList(ObjectList children) {
            final int expectedCount = Math.min(children.size(), 6);
            for (int i = 0; i < expectedCount; ++i) {
                DataMap newChild = children.getMapAt(i);
                // Keeps the anchor's index in the server list; a click passes it on as the
                // position.
                newChild.entries.put("@addr", i);
                newChild.entries.put("@viewType", 3);
                this.list.add(newChild);
            }

            // The label comes last, so in the grid it sits just above the first video.
            DataMap label = new DataMap();
            // The class is static and has no activity, so it reads the string through the image
            // loader's context.
            final String labelText = FoodsModule.instance.imageLoader.context.getResources()
                    .getString(R.string.video_title);
            label.entries.put("title", labelText);
            label.entries.put("@viewType", 0);
            list.add(label);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public DataMap getItem(int i) {
            return list.get(i);
        }
    }

    public final void loadPage(int pageNum, DataLoader.LoadRequest<String, DataMap> fetcher,
                               DataLoader.LoadCallback<String, DataMap> callback) {
        // For page 2 the URL becomes the base URL plus pg=2 and pz=64. The Integer page number is
        // passed as the key, and the callbacks use it to pick adapter pages.
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        final String mediaUrl = builder.appendQueryParameter("pg", Integer.toString(pageNum))
                .appendQueryParameter("pz", Integer.toString(64))
                .toString();
        loader.load(mediaUrl, fetcher, callback, Integer.valueOf(pageNum));
    }

    public final class DataLoadCallback implements DataLoader.LoadCallback<String, DataMap> {
        @Override
        public void onLoaded(String url, DataLoader.LoadRequest<String, DataMap> fetcher,
                             final Object key, DataMap result) {
            // Hidden whether the load succeeded or not.
            loadingView.setVisibility(View.GONE);
            final ItemProvider<DataMap> relateList = ((RelateFetcher) fetcher).itemList;
            // Either request failing shows the error view and keeps both lists hidden.
            if (result == null || relateList == null) {
                findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                return;
            }

            ((LinearLayout) findViewById(R.id.anchor_root)).setGravity(Gravity.TOP | Gravity.LEFT);
            recommendList.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);

            result = result.getMap("data");
            subscribeId = FoodsUtils.findSubscriptionId(
                    JsonUtil.asText(result.entries.get("anchor_id"), ""));
            subscribeButton.setText(subscribeId != -1 ? R.string.subscribe_ok : R.string.subscribe);
            final Resources resources = getResources();
            // Builds the styled play count, its suffix, the styled total video count and its
            // suffix. Only the two numbers carry VideoDescStyle.
            final SpannableStringBuilder playCount = new SpannableStringBuilder(
                    PlayerUtils.formatPlayCount(result.getLong("total_vv")));
            playCount.setSpan(new TextAppearanceSpan(AnchorDetailActivity.this, R.style.VideoDescStyle),
                    0, playCount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            playCount.append(resources.getString(R.string.play_count_suffix));
            final int lastEnd = playCount.length();
            playCount.append(JsonUtil.asText(result.entries.get("totalnum"), ""));
            playCount.setSpan(new TextAppearanceSpan(AnchorDetailActivity.this, R.style.VideoDescStyle),
                    lastEnd, playCount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            playCount.append(resources.getString(R.string.video_count_suffix));
            ((TextView) detailContainer.findViewById(R.id.video_desc)).setText(playCount);
            ((TextView) detailContainer.findViewById(R.id.anchor_desc))
                    .setText(JsonUtil.asText(result.entries.get("aword"), ""));
            ((TextView) detailContainer.findViewById(R.id.anchor_name))
                    .setText(JsonUtil.asText(result.entries.get("name"), ""));
            PlayerUtils.loadImage(JsonUtil.asText(result.entries.get("icon"), null),
                    R.drawable.ic_anchor_placeholder,
                    (ImageView) detailContainer.findViewById(R.id.anchor_icon));

            // The first page of the anchor's videos; totalnum gives the total across all pages.
            final ItemProvider<DataMap> videoList = FoodsUtils.asNonEmptyList(result.getList("items"));
            final int totalCount = JsonUtil.asInt(result.entries.get("totalnum"), 0);

            // With 7 related items and 100 videos the grid has 107 positions: 0 to 6 come from
            // page 0 and the videos start at 7.
            recommendAdapter.setItemList(relateList, relateList.getCount() + totalCount);
            recommendAdapter.onPageLoaded(0, recommendAdapter.itemList, null);
            // The key is 1 here, the page asked for in loadIntent, so this page becomes grid page
            // 1 and play-list page 0.
            recommendAdapter.onPageLoaded(((Integer) key).intValue(), videoList, null);

            playListAdapter.setItemCount(totalCount);
            playListAdapter.onPageLoaded(0, videoList, null);
            // Starts the first video as soon as the page is shown.
            playListAdapter.playAt(0);
        }
    }

    /**
     * Grid page 0 is the related-anchor list; grid page n is server page n of the videos.
     */
    public final class RecommendAdapter
            extends PagedRecyclerAdapter<DataMap, RecyclerView.ViewHolder>
            implements DataLoader.LoadCallback<String, DataMap>, View.OnClickListener {
        public ItemProvider<DataMap> itemList;

        public RecommendAdapter() {
            super(9, 7, 64, 4);
        }

        /**
         * Drops cached and in-flight pages so pages of the previous anchor are not reused, then
         * scrolls to the top.
         */
        void setItemList(final ItemProvider<DataMap> itemList, final int count) {
            this.itemList = itemList;
            recommendList.scrollToPosition(0);
            pageCache.clear();
            loadingPages.clear();
            itemCount = count;
            notifyDataSetChangedSafely();
        }

        @Override
        public ItemProvider<DataMap> createPage(int pageNo, int pageSize, int offsetIndex) {
            if (pageNo == 0) {
                return itemList;
            }
            // Asks for server page pageNo with this adapter as callback and returns null; the page
            // is filled in later through onLoaded.
            AnchorDetailActivity.this.loadPage(pageNo, FoodsRequestLoader.instance, this);
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return FoodsUtils.createViewHolder(getLayoutInflater(), viewType, parent, this);
        }

        @Override
        public int getItemViewType(int position) {
            final DataMap item = getItem(position);
            // An item not loaded yet, or one without @viewType, counts as type 2, the video tile.
            return item != null ? JsonUtil.asInt(item.entries.get("@viewType"), 2) : 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder the factory creates is treated as a TitleViewHolder here.
            final TitleViewHolder viewHolder = (TitleViewHolder) holder;
            viewHolder.bind(getItem(position));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoaded(String url, DataLoader.LoadRequest<String, DataMap> fetcher, Object key, DataMap result) {
            // A failed load passes a null page on to both adapters.
            ItemProvider<DataMap> page = null;
            if (result != null) {
                page = FoodsUtils.asNonEmptyList(JsonUtil.getArray(result.getMap("data"), "items"));
            }
            // Grid page n is play-list page n - 1; for key 3, grid page 3 and play-list page 2 get
            // the same items.
            final int pageNo = (Integer) key;
            onPageLoaded(pageNo, page, null);
            playListAdapter.onPageLoaded(pageNo - 1, page, null);
        }

        /**
         * Clicks do nothing until the info of some video has loaded into currentItem.
         */
        @Override
        public void onClick(final View v) {
            final TitleViewHolder viewHolder = (TitleViewHolder) recommendList.getChildViewHolder(v);
            if (viewHolder == null || currentItem == null) {
                return;
            }
            final int position = viewHolder.getAdapterPosition();
            final DataMap item = getItem(position);
            switch (viewHolder.getItemViewType()) {
                case 2:
                    if (item != null) {
                        final ContentValues extra = new ContentValues(params);
                        extra.put("anchor_id", JsonUtil.asText(currentItem.entries.get("anchor_id"), ""));
                        extra.put("floor1", getResources().getString(R.string.video_title));
                        // Gives the index within the video list: with 7 related items, position 9
                        // is video 2.
                        PlayerUtils.openVideoPlayerFromItem(AnchorDetailActivity.this, item, extra,
                                position - itemList.getCount());
                    }
                    break;
                case 3:
                    final ContentValues extra = new ContentValues(params);
                    // Tags the new screen with the current anchor's id, prefixed by "anchor:".
                    extra.put("relevance_id", "anchor:" + JsonUtil.asText(currentItem.entries.get("anchor_id"), ""));
                    extra.put("floor1", getResources().getString(R.string.anchor_title));
                    PlayerUtils.openAnchorDetailFromItem(AnchorDetailActivity.this, item, extra,
                            JsonUtil.asInt(item.entries.get("@addr"), 0));
                    break;
            }
        }
    }

    /**
     * When focus search finds no view in the pressed direction, for example past the last row, it
     * returns the focused view, so focus stays in the play list.
     */
    public static final class FallbackFocusLayoutManager extends FocusLinearLayoutManager {
        public FallbackFocusLayoutManager(Context context) {
            super(context);
        }

        @Override
        public View onFocusSearchFailed(View focused, int focusDirection,
                                        RecyclerView.Recycler recycler, RecyclerView.State state) {
            final View view = callSuperOnFocusSearchFailed(focused, focusDirection, recycler, state);
            return view != null ? view : focused;
        }
    }

    /**
     * Does nothing before any video info has loaded. It reports the current item with its anchor
     * id and the player's current position.
     */
    public final void reportEvent(final String eventType) {
        if (currentItem != null) {
            final ContentValues extra = new ContentValues(params);
            extra.put("anchor_id", JsonUtil.asText(currentItem.entries.get("anchor_id"), ""));
            playback.reportPlayStatistics(currentItem, extra, "3",
                    videoView.getCurrentPosition(), eventType);
        }
    }

    /**
     * Play-list page n is server page n + 1 and grid page n + 1.
     */
    public final class PlayListAdapter extends PagedRecyclerAdapter<DataMap, RecyclerView.ViewHolder>
            implements View.OnFocusChangeListener, View.OnClickListener, DataLoader.LoadCallback<String, DataMap> {
        /** Set when the item to play has not been loaded yet; it plays once its page arrives. */
        public boolean pendingPlay;
        /**
         * Index of the row marked as current. While pendingPlay is set it can point at an item
         * that has not loaded yet.
         */
        public int selected;

        public PlayListAdapter() {
            super(8, 64, 64, 4);
        }

        /**
         * Resets the selection, scroll position and cached pages for new content.
         */
        void setItemCount(final int count) {
            selected = 0;
            playList.scrollToPosition(0);
            pageCache.clear();
            loadingPages.clear();
            itemCount = count;
            notifyDataSetChangedSafely();
        }

        @Override
        public ItemProvider<DataMap> createPage(int pageNo, int pageSize, int offsetIndex) {
            // Play-list page 1 asks for server page 2.
            AnchorDetailActivity.this.loadPage(pageNo + 1, FoodsRequestLoader.instance, this);
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row listens for clicks and focus changes.
            final View view = getLayoutInflater().inflate(R.layout.detail_play_video_item, parent, false);
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return new ImageTitleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageTitleViewHolder viewHolder = (ImageTitleViewHolder) holder;
            viewHolder.bind(getItem(position));
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoaded(String url, DataLoader.LoadRequest<String, DataMap> fetcher,
                             Object key, DataMap result) {
            ItemProvider<DataMap> itemList = null;
            if (result != null) {
                result = result.getMap("data");
                itemList = FoodsUtils.asNonEmptyList(JsonUtil.getArray(result, "items"));
            }
            // For key 2 this is play-list page 1, and the same items go to grid page 2.
            final int pageNo = (Integer) key - 1;
            onPageLoaded(pageNo, itemList, null);
            recommendAdapter.onPageLoaded(pageNo + 1, itemList, null);
        }

        @Override
        public void onPageLoaded(int pageNo, ItemProvider<? extends DataMap> itemList, Object rc) {
            super.onPageLoaded(pageNo, itemList, rc);

            // If the selected item is still missing, playAt sets pendingPlay again and waits for
            // the next page.
            if (pendingPlay) {
                pendingPlay = false;
                Log.i("AnchorDetailActivity", "newItem load OK, newPos = " + selected + ", play video");
                playAt(selected);
                return;
            }

            // Otherwise a page that has just loaded and holds the selected item shows it as
            // selected again.
            DataMap newItem = peekItem(selected);
            if (newItem != null) {
                newItem.entries.put("@state", 1);
                Log.i("AnchorDetailActivity", "Restore the item = " + selected + ", selected state");
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                return;
            }
            // Keeps the layout manager's focused child in step with the row that took focus.
            playLayoutManager.setFocusedChild(v);
        }

        public final DataMap playAt(int newPos) {
            Log.i("AnchorDetailActivity", "loadPlayInfo oldPos = " + selected + ", newPos = " + newPos + ", itemCount = " + itemCount);
            DataMap oldMedia = getItem(selected);
            if (oldMedia != null) {
                oldMedia.entries.put("@state", 0);
                notifyItemChanged(selected);
            }

            // Updated before the null check so that a deferred play targets newPos.
            selected = newPos;

            DataMap newMedia = getItem(newPos);
            if (newMedia == null) {
                pendingPlay = true;
                Log.i("AnchorDetailActivity", "newItem = null, newPos = " + newPos + ", play delay");
                return null;
            }

            newMedia.entries.put("@state", 1);
            notifyItemChanged(newPos);
            playback.position = newPos;
            playLayoutManager.requestItemFocus(newPos, 3);

            final String mediaId = JsonUtil.asText(newMedia.entries.get("media_id"), "");
            // The result goes to the activity's onLoaded, which calls playItem.
            PlayerUtils.loadVideoInfo(loader, mediaId, AnchorDetailActivity.this, null);
            return newMedia;
        }

        @Override
        public void onClick(final View v) {
            final int selectedVideo = playList.getChildAdapterPosition(v);
            // The view is not bound to an adapter position, so the click is ignored.
            if (selectedVideo == RecyclerView.NO_POSITION) {
                return;
            }

            if (selectedVideo == selected) {
                final DataMap media = peekItem(selected);
                if (media == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                    media.entries.put("@state", 2);
                } else {
                    videoView.start();
                    media.entries.put("@state", 1);
                }
                notifyItemChanged(selected);
            } else {
                final DataMap newMedia = playAt(selectedVideo);
                if (newMedia != null && currentItem != null) {
                    final ContentValues extra = new ContentValues(params);
                    extra.put("anchor_id", JsonUtil.asText(currentItem.entries.get("anchor_id"), ""));
                    extra.put("content_id", JsonUtil.asText(newMedia.entries.get("media_id"), ""));
                    // The click is reported only when the video started now and a current video
                    // exists.
                    FoodsUtils.reportFoodClick(extra, "2", selectedVideo);
                }
            }
        }

        /**
         * Marks the selected row as playing again; in full screen it also restarts a paused video.
         */
        public final void selectCurrent(final boolean fullScreen) {
            final DataMap media = peekItem(selected);
            if (media == null) {
                return;
            }

            if (fullScreen && !videoView.isPlaying()) {
                videoView.start();
            }
            media.entries.put("@state", 1);
            notifyItemChanged(selected);
        }
    }

    public final void stopPlayback() {
        // Reports first, while the VideoView still has a position to report.
        reportEvent("1");
        progressBar.setProgress(0);
        videoView.stopPlayback();
        playback.releaseTask();
    }

    /**
     * Skipped before any video has loaded and while new content is still refreshing. Otherwise it
     * rebinds the same video at the controller's current clarity.
     */
    public final void resumePlayback() {
        if (currentItem == null || (stateFlags & STATE_REFRESHING) != 0) {
            return;
        }
        final int clarity = videoController.getClarity();
        videoController.bindMedia(currentItem, clarity);
        playListAdapter.selectCurrent(false);
    }

    /**
     * Receives the video-info result. The report still refers to the previous video, because
     * currentItem is replaced only after it.
     */
    public void playItem(DataMap item) {
        stateFlags &= ~STATE_REFRESHING;
        reportEvent("1");

        if (item != null) {
            stateFlags |= STATE_PLAYING;
            currentItem = item.getMap("data");
            videoController.setLooping(false);
            // A new video always starts at clarity 0.
            videoController.bindMedia(currentItem, 0);
        } else {
            // A null result shows the player error with a fixed code.
            onPlayError(-269488146);
        }
    }

    @Override
    public void onLoaded(String url, DataLoader.LoadRequest<String, DataMap> fetcher,
                         Object key, DataMap result) {
        // Only video-info loads use the activity as callback; page loads use the adapters or
        // DataLoadCallback.
        playItem(result);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.detail_video_player_focus:
                setFullScreen(true);
                break;
            case R.id.video_subscribe:
                // A -1 id means no subscription, so the button adds one, or removes the existing
                // one.
                if (subscribeId != -1) {
                    FoodsUtils.deleteSubscriptionById(subscribeId);
                    subscribeId = -1;
                    subscribeButton.setText(R.string.subscribe);
                } else if (currentItem != null) {
                    subscribeId = FoodsUtils.insertSubscription(currentItem);
                    subscribeButton.setText(R.string.subscribe_ok);
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In full screen the controller gets each key first, and the activity only gets keys it
        // does not use.
        if (videoContainer.isFullScreen() && videoController.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back leaves full screen before it leaves the activity.
        if (videoContainer.isFullScreen()) {
            setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFavoriteChanged(boolean isFavorite) {
    }

    @Override
    public void onVerticalKey(boolean next) {
        // With no videos the key does nothing.
        if (playListAdapter.itemCount == 0) {
            return;
        }
        if (next) {
            // Wraps around, e.g. with 10 videos 9 moves to 0 and 0 moves back to 9; with none
            // the key does nothing.
            playListAdapter.playAt((playListAdapter.selected + 1) % playListAdapter.itemCount);
        } else {
            final int lastPos = playListAdapter.selected;
            playListAdapter.playAt(((lastPos > 0 ? lastPos : playListAdapter.itemCount) - 1));
        }
    }

    public final void setFullScreen(final boolean fullScreen) {
        videoContainer.setFullScreen(fullScreen);
        videoController.setFullScreen(fullScreen);
        if (fullScreen) {
            // The scroll view fills the screen while the detail, progress bar and grid are hidden.
            scrollView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            progressBar.setVisibility(View.GONE);
            detailContainer.setVisibility(View.GONE);
            focusView.setVisibility(View.GONE);
            recommendList.setVisibility(View.GONE);
            // Restarts the video if it was paused.
            playListAdapter.selectCurrent(true);
        } else {
            scrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            progressBar.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.VISIBLE);
            recommendList.setVisibility(View.VISIBLE);
            focusView.setVisibility(View.VISIBLE);
            // Focus goes back to the player, so the centre key can enter full screen again.
            focusView.requestFocus();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Moves to the next video and wraps, so with 10 videos number 9 is followed by 0.
        reportEvent("0");
        playListAdapter.playAt((playListAdapter.selected + 1) % playListAdapter.itemCount);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only the extra code reaches onPlayError; returning true marks the error as handled.
        onPlayError(extra);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        final int totalTime = mp.getDuration();
        // The duration sets the bar's maximum, so the position set in onProgress fills it in
        // proportion.
        progressBar.setMax(totalTime);
        playback.startPlayback(totalTime);
        videoController.updateTotalTime(totalTime);
        FoodsUtils.submitTask(currentItem);
        // Reports that buffering succeeded; onPlayError reports the failure case.
        playback.reportBufferStatistics(currentItem, true);
    }

    @Override
    public void onProgress(int speed, int progress) {
        videoController.updateDownloadProgress(speed, progress);
        progressBar.setProgress(videoView.getCurrentPosition());
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The controller hides itself again after a seek.
        videoController.startAutoHide();
    }

    @Override
    public void onClaritySelected(int clarity, String mediaUrl, boolean keepTime) {
        // An empty URL for the chosen clarity is treated as a play error.
        if (TextUtils.isEmpty(mediaUrl)) {
            onPlayError(-269488146);
        } else {
            final int startPos;
            // Switching clarity keeps the time, for example 95000 ms; otherwise -1 starts from the
            // beginning and the buffer timer restarts.
            if (keepTime) {
                startPos = videoView.getCurrentPosition();
            } else {
                startPos = -1;
                playback.bufferStartMillis = System.currentTimeMillis();
            }
            videoController.showLoading();
            progressBar.setProgress(0);
            // The P2pLoader calls onReady when the stream can be played.
            playback.addTask(mediaUrl, startPos);
        }
    }

    @Override
    public void onReady(Uri flvUri) {
        // Stops the old stream before the new URI is set.
        videoView.stopPlayback();
        videoView.setVideoURI(flvUri);
        // Looping follows the controller's play-order setting.
        videoView.setLooping(videoController.isPlayOrderLooping());

        // -1 means no pending seek position
        final int seekTo = playback.startPosition;
        if (seekTo != -1) {
            videoView.seekTo(seekTo);
            playback.startPosition = -1;
        }
    }

    @Override
    public void onPlayError(int errorCode) {
        // Drops the stream task and reports failed buffering for the current video.
        playback.releaseTask();
        videoController.hideLoadingView();
        videoController.showError(errorCode);
        playback.reportBufferStatistics(currentItem, false);
    }

    @Override
    public void onScrolled(int direction) {
        // A downward move, away from the player
        if (direction == View.FOCUS_DOWN) {
            stateFlags &= ~STATE_PLAYING;
            // With STATE_PLAYING cleared, onResume will not restart the video while it is out of
            // view.
            stopPlayback();
        } else {
            // Any other direction brings the player back, so playback resumes and pausing applies
            // again.
            stateFlags |= STATE_PLAYING;
            resumePlayback();
        }
    }
}
