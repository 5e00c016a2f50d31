/*
 * Shows a recommendation floor made of two fixed tiles and a playlist whose videos play inline.
 * bindRows routes each row by its style template: tile rows fill the two tiles, and playlist rows
 * replace the adapter's items and prepare item 0. prepareItem requests video info through
 * dataSource with this view as callback, and onLoaded hands the result to loadItem. If the parent
 * page is visible, playFspUrl then picks a torrent by clarity and gives its URL to playbackHelper,
 * whose onReady sets the URI on videoPlayer. Player callbacks update progress, report statistics
 * and advance to the next item, while an "@state" entry written into each item map drives the
 * list's play icons.
 */
package tv.fun.foods.pages;

import app.media.PlayerUtils;
import app.media.ObjectList;
import app.media.DataLoader;
import app.media.DataMap;
import app.media.JsonUtil;
import app.media.P2pLoader;
import app.media.FoodsUtils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.fun.foods.R;
import tv.fun.foods.video.VideoView;
import tv.fun.foods.widget.VideoLoadingView;

/**
 * 推荐入口页面
 */
public class RecommendView extends LinearLayout implements View.OnFocusChangeListener, DataLoader.LoadCallback, P2pLoader.LoaderCallback, VideoView.OnVideoListener,
        View.OnClickListener {

    /**
     * Built with this view as its callback, so playback URIs and download progress come back
     * through onReady and onProgress.
     */
    public final P2pLoader playbackHelper = new P2pLoader(this);
    public String floor;
    /**
     * Read only through getPlayType, which changes it to "2" after the first read.
     */
    public String playType = "5";
    public RecyclerView videoList;
    public View firstRecommend;
    public View secondRecommend;
    public VideoView videoPlayer;
    public ProgressBar progressBar;
    public VideoLoadingView loadingView;
    public FocusLinearLayoutManager layoutManager;
    public PlaylistAdapter playlistAdapter;
    /**
     * The "data" sub-map of the last loaded video; it stays null until the first load, and
     * stopVideo does nothing while it is null.
     */
    public DataMap currentData;
    /**
     * Inflated from its ViewStub on the first error and cached, because the stub is no longer in
     * the tree once inflated.
     */
    public View errorView;
    public View playerFocus;
    /**
     * Not assigned in this class; prepareItem passes it to PlayerUtils.loadVideoInfo.
     */
    public DataLoader<String, DataMap> dataSource;

    public RecommendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecommendView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 绑定楼层数据
     */
    public final void bindRows(ObjectList rows, String floor) {
        // A null or empty row list returns early and leaves floor unchanged.
        int rowCount = FoodsUtils.sizeOf(rows);
        if (rowCount <= 0) {
            return;
        }
        this.floor = floor;
        for (int i = 0; i < rowCount; ++i) {
            DataMap row = rows.getMapAt(i);
            // Rows with a missing or unknown template fall through to default and are skipped.
            String template = JsonUtil.asText(row.entries.get("style_template"), "");
            switch (template) {
                case "recommend_row":
                    setRecommendViews(row.getList("items"));
                    break;
                case "playlist_row":
                    PlaylistAdapter adapter = this.playlistAdapter;
                    ObjectList items = row.getList("items");
                    // Compared by identity, so binding the same list object again does not restart
                    // playback of the first item.
                    if (adapter.items != items) {
                        if (items == null) {
                            // A null list becomes the empty list, so getItemCount and getMapAt
                            // still have a list to read.
                            items = JsonUtil.EMPTY;
                        }
                        adapter.items = items;
                        // The position is reset before the refresh so the new list starts from its
                        // first entry.
                        adapter.currentPosition = 0;
                        adapter.notifyDataSetChanged();
                        if (adapter.items.size() > 0) {
                            adapter.prepareItem(0, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        firstRecommend = findViewById(R.id.recommend_1);
        secondRecommend = findViewById(R.id.recommend_2);
        firstRecommend.setOnFocusChangeListener(this);
        secondRecommend.setOnFocusChangeListener(this);

        videoList = (RecyclerView) findViewById(R.id.recommend_video_list);
        // Without an item animator, the notifyItemChanged calls made on every state change rebind
        // rows in place without a change animation.
        videoList.setItemAnimator(null);
        videoList.setHasFixedSize(true);
        playlistAdapter = new PlaylistAdapter();
        layoutManager = new FocusLinearLayoutManager(getContext());
        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(playlistAdapter);

        videoPlayer = (VideoView) findViewById(R.id.recommend_video_player);
        progressBar = (ProgressBar) findViewById(R.id.recommend_video_progress);
        loadingView = (VideoLoadingView) findViewById(R.id.recommend_loading_view);
        playerFocus = findViewById(R.id.recommend_video_player_focus);

        videoPlayer.setOnVideoListener(this);
        // Clicking the focus overlay on the player opens the playlist item currently playing,
        // through onClick.
        playerFocus.setOnClickListener(this);
    }

    private void setRecommendViews(ObjectList items) {
        // Only the first two entries are used; bindRecommend returns on a null map, leaving that
        // tile as it was.
        bindRecommend(firstRecommend, items.getMapAt(0));
        bindRecommend(secondRecommend, items.getMapAt(1));
    }

    /**
     * 绑定单个推荐
     */
    public final void bindRecommend(View view, DataMap data) {
        if (data == null) {
            return;
        }
        // The map is kept as the tag so onClick can read it back and pass it to openItem.
        view.setTag(data);
        view.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.recommend_title)).setText(JsonUtil.asText(data.entries.get("name"), ""));
        PlayerUtils.loadImageWithTransform(JsonUtil.asText(data.entries.get("img"), null), R.xml.video_params, R.xml.round_binder, R.drawable.ic_placeholder, view.findViewById(R.id.recommend_image));
    }

    /**
     * Selected state follows focus on both tiles.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.setSelected(hasFocus);
    }

    @Override
    public void onLoaded(Object key, DataLoader.LoadRequest request, Object tag, Object result) {
        // The result is cast to DataMap; loadItem handles a null result as a play error.
        loadItem((DataMap) result);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recommend_1:// 打开第一个推荐项
                openItem((DataMap) view.getTag(), 0);
                break;
            case R.id.recommend_2:// 打开第二个推荐项
                openItem((DataMap) view.getTag(), 1);
                break;
            case R.id.recommend_video_player_focus:// 打开当前播放项
                // The player is reported as position 2, after the two tiles at 0 and 1.
                openItem(playlistAdapter.items.getMapAt(playlistAdapter.currentPosition), 2);
                break;
        }
    }

    /**
     * 打开推荐项
     *
     * @param data     推荐项数据
     * @param position 位置
     */
    public final void openItem(DataMap data, int position) {
        // The path is the parent page's own params map, so the puts below change that shared map;
        // nothing opens when the view is not under a page.
        final ContentValues path = getPath();
        if (data == null || path == null) {
            return;
        }
        final Context context = getContext();
        path.put("floor", floor);
        path.put("floor1", "recommend_row");
        // Unknown or missing action templates open nothing.
        switch (JsonUtil.asText(data.entries.get("action_template"), "")) {
            case "vplay":// 视频
                PlayerUtils.openVideoDetailFromItem(context, data, path, position);
                break;
            case "recipe":// 菜谱
                // A missing recipe_id is passed as 0.
                PlayerUtils.openRecipeDetail(context, JsonUtil.asInt(data.entries.get("recipe_id"), 0), path, position);
                break;
            case "channeltopicgroup":// 主题
                PlayerUtils.openTopicGroupFromItem(context, data, path, position);
                break;
            default:
                break;
        }
    }

    /**
     * 加载视频数据
     */
    public void loadItem(DataMap data) {
        // Reports state "1" for the previous video before currentData is replaced by the new one.
        reportPlayback("1");
        if (data != null) {/*获取播放地址*/
            // Only the "data" sub-map is kept; getFspUrl later reads its "torrents" list.
            currentData = data.getMap("data");
            PlayerUtils.getTorrents(currentData);
            // When the page is hidden, no URL is requested, but currentData is kept so playFspUrl
            // can use it later.
            if (isVisible()) {
                playFspUrl();
            }
        } else {
            // A null result is shown as a play error with the same code playFspUrl uses for an
            // empty URL.
            onPlayError(-269488146);
        }
    }

    /**
     * 上报播放
     *
     * @param state 播放状态
     */
    public final void reportPlayback(String state) {
        ContentValues path = getPath();
        if (path != null) {
            path.put("floor", floor);
            path.put("floor1", "playlist_row");
            // The copy carries the floor keys set here; later puts on the shared map do not change
            // it.
            ContentValues values = new ContentValues(path);
            // Uses the player's current position, and calling getPlayType here changes playType
            // after the first report.
            playbackHelper.reportPlayStatistics(currentData, values, getPlayType(), videoPlayer.getCurrentPosition(), state);
        }
    }

    /**
     * 清除上次播放状态
     */
    public final void stopVideo() {
        // Nothing has been loaded yet, so there is nothing to report or reset.
        if (currentData == null) {
            return;
        }
        Log.i("RecommendView", "stopVideo");
        reportPlayback("1");
        resetPlayer();
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the window stops the video and reports its last position.
        stopVideo();
    }

    @Override
    public void onPlayError(int errorCode) {
        // The player and download task are released before the error text is shown.
        resetPlayer();
        if (errorView == null) {
            errorView = ((ViewStub) findViewById(R.id.recommend_video_error_stub)).inflate();
        }
        ((TextView) errorView.findViewById(R.id.video_error)).setText(PlayerUtils.playerErrorResource(errorCode));
        errorView.setVisibility(View.VISIBLE);
        // Passing false marks this attempt as failed in the buffer statistics.
        playbackHelper.reportBufferStatistics(currentData, false);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int duration = mp.getDuration();
        // The bar's maximum is the duration in milliseconds, matching the getCurrentPosition
        // values onProgress writes into it.
        progressBar.setMax(duration);
        playbackHelper.startPlayback(duration);
        FoodsUtils.submitTask(currentData);
        loadingView.setVisibility(GONE);
        playbackHelper.reportBufferStatistics(currentData, true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reportPlayback("0");
        PlaylistAdapter adapter = this.playlistAdapter;
        // Advances with wrap-around: with 3 items, finishing index 2 selects (2 + 1) % 3 = 0.
        adapter.selectItem((adapter.currentPosition + 1) % adapter.items.size());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The extra code, not what, is the one mapped to an error message.
        onPlayError(extra);
        return true;
    }

    @Override
    public void onReady(Uri uri) {
        // Any current playback stops before the new URI is set.
        videoPlayer.stopPlayback();
        if (isVisible()) {
            videoPlayer.setVideoURI(uri);
        } else {
            // If the page was hidden while the URI was being prepared, the player and task are
            // released instead of playing.
            resetPlayer();
        }
    }

    @Override
    public void onProgress(int speed, int progress) {
        progressBar.setProgress(videoPlayer.getCurrentPosition());
        // The download speed is shown only while the loading view is up, that is, between
        // playFspUrl and onPrepared.
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setDownloadSpeed(speed);
        }
    }

    private boolean isVisible() {
        PageMainView mainView = getParentView();
        // Visibility comes from the parent page's visible flag, not from this view; with no parent
        // page it is false.
        return mainView != null && mainView.visible;
    }

    /**
     * 重置播放器
     */
    public final void resetPlayer() {
        videoPlayer.stopPlayback();
        playbackHelper.releaseTask();
        progressBar.setProgress(0);
        loadingView.setVisibility(GONE);
    }

    /**
     * 播放视频
     */
    public final void playFspUrl() {
        if (currentData == null) {
            return;
        }
        String url = getFspUrl();
        if (TextUtils.isEmpty(url)) {
            // An empty or missing fsp URL is handled as a play error.
            onPlayError(-269488146);
        } else {
            if (errorView != null) {
                errorView.setVisibility(GONE);
            }
            progressBar.setProgress(0);
            loadingView.setVisibility(VISIBLE);

            PlaylistAdapter adapter = playlistAdapter;
            DataMap data = adapter.items.getMapAt(adapter.currentPosition);
            if (data != null) {
                // Marks the current list entry as playing so its row shows the animated icon.
                data.entries.put(CURRENT_STATE, STATE_PLAYING);
                adapter.notifyItemChanged(adapter.currentPosition);
            }
            // The buffer start time is set just before the task is added.
            playbackHelper.bufferStartMillis = System.currentTimeMillis();
            playbackHelper.addTask(url, -1);
        }
    }

    /**
     * 选取清晰度
     *
     * @return 对应清晰度的资源路径
     */
    private String getFspUrl() {
        ObjectList torrents = currentData.getList("torrents");
        Log.i("RecommendView", "torrents = " + torrents);
        int size = torrents.size();
        String clarity = getResources().getString(R.string.default_video_clarity);
        DataMap torrent = null;
        // Scans from the end and stops at the last torrent whose clarity matches the default. For
        // clarities [sd, hd, sd] with default "hd" it picks index 1. If none match, the loop ends
        // on index 0, so the first torrent is used.
        for (int i = size - 1; i >= 0; --i) {
            torrent = torrents.getMapAt(i);
            if (JsonUtil.asText(torrent.entries.get("clarity"), "").equals(clarity)) {
                break;
            }
        }
        return JsonUtil.getString(torrent, "fsp", null);
    }

    /**
     * 获取父页面
     */
    private PageMainView getParentView() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent = parent.getParent();
            if (parent != null) {
                // The grandparent is cast to PageMainView, so this view must sit two levels under
                // a page; any other ancestor type throws ClassCastException.
                return (PageMainView) parent;
            }
        }
        return null;
    }

    private ContentValues getPath() {
        PageMainView pageMainView = getParentView();
        // Returns the page's own params map, not a copy; callers put floor keys into it.
        return pageMainView != null ? pageMainView.params : null;
    }

    private String getPlayType() {
        String result = playType;
        // The first call returns "5" and every later call returns "2".
        if (result.equals("5")) {
            playType = "2";
        }
        return result;
    }

    /**
     * Key written into each playlist item map; onBindViewHolder reads it as 0, 1 or 2 to pick the
     * play icon.
     */
    private static final String CURRENT_STATE = "@state";
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOPPED = 0;

    /**
     * currentPosition is the index of the item whose video is loaded or playing; items is never
     * null because bindRows maps null to the empty list.
     */
    public final class PlaylistAdapter extends RecyclerView.Adapter implements View.OnFocusChangeListener, View.OnClickListener {

        public int currentPosition;
        public ObjectList items = JsonUtil.EMPTY;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(RecommendView.this.getContext()).inflate(R.layout.recommend_play_item, parent, false);
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            DataMap item = items.getMapAt(position);
            itemHolder.title.setText(JsonUtil.asText(item.entries.get("name"), ""));
            // An item without a state entry is drawn as stopped.
            int state = JsonUtil.asInt(item.entries.get(CURRENT_STATE), STATE_STOPPED);
            switch (state) {
                case STATE_PLAYING:
                    // A new animation drawable is started on each bind of the playing row.
                    AnimationDrawable drawable = (AnimationDrawable) RecommendView.this.getResources().getDrawable(R.drawable.playing);
                    itemHolder.playIcon.setImageDrawable(drawable);
                    itemHolder.playIcon.setVisibility(View.VISIBLE);
                    drawable.start();
                    break;
                case STATE_PAUSED:
                    itemHolder.playIcon.setImageResource(R.drawable.ic_pause);
                    itemHolder.playIcon.setVisibility(View.VISIBLE);
                    break;
                case STATE_STOPPED:
                default:
                    itemHolder.playIcon.setImageDrawable(null);
                    itemHolder.playIcon.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            view.setSelected(hasFocus);
            ItemHolder itemHolder = (ItemHolder) videoList.getChildViewHolder(view);
            if (hasFocus) {
                // The layout manager records the focused row, and only the focused title scrolls
                // as a marquee.
                layoutManager.setFocusedChild(view);
                itemHolder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else {
                itemHolder.title.setEllipsize(null);
            }
        }

        @Override
        public void onClick(View view) {
            int position = videoList.getChildAdapterPosition(view);
            // NO_POSITION comes back for a view that is no longer bound to an adapter row, and the
            // click is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Clicking the current item toggles pause and play without reloading, and the stored
            // state keeps the icon in step.
            if (currentPosition == position) {
                DataMap item = items.getMapAt(currentPosition);
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    item.entries.put(CURRENT_STATE, STATE_PAUSED);
                } else {
                    videoPlayer.start();
                    item.entries.put(CURRENT_STATE, STATE_PLAYING);
                }
                notifyItemChanged(currentPosition);
            } else {
                ContentValues path = getPath();
                // A different item is selected and loaded, and the click is reported with that
                // item's media_id as content_id.
                DataMap item = selectItem(position);
                if (path != null) {
                    path.put("floor", floor);
                    path.put("floor1", "playlist_row");
                    ContentValues values = new ContentValues(path);
                    values.put("content_id", JsonUtil.asText(item.entries.get("media_id"), ""));
                    FoodsUtils.reportFoodClick(values, "2", position);
                }
            }
        }

        public final DataMap selectItem(int position) {
            // The old item is set to stopped and redrawn before currentPosition moves, so only one
            // row shows a play icon.
            DataMap item = items.getMapAt(currentPosition);
            item.entries.put(CURRENT_STATE, STATE_STOPPED);
            notifyItemChanged(currentPosition);
            currentPosition = position;
            layoutManager.setFocusedPosition(position);
            layoutManager.requestItemFocus(position, 4);
            // Focus is already requested here, so prepareItem gets false for changeFocus.
            return prepareItem(position, false);
        }

        public final DataMap prepareItem(int position, boolean changeFocus) {
            // The helper's position is kept equal to the index being loaded.
            playbackHelper.position = position;
            DataMap item = items.getMapAt(position);
            item.entries.put(CURRENT_STATE, STATE_PLAYING);
            notifyItemChanged(position);
            // The load runs through dataSource, and its result reaches this view's onLoaded, then
            // loadItem.
            PlayerUtils.loadVideoInfo(dataSource, JsonUtil.asText(item.entries.get("media_id"), ""), RecommendView.this, changeFocus);
            return item;
        }
    }

    /**
     * Holds the title and play icon views of one playlist row, found once when the row is created.
     */
    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final ImageView playIcon;

        public ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            playIcon = (ImageView) view.findViewById(R.id.play_icon);
        }
    }
}
