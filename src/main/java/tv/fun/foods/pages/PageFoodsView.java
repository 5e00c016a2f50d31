/*
 * Runs a TV food-video page with a row of titles, two content lists and a video player with its
 * info panel. deliver stores the page's URL, loader and cache keys. setActive(true) then loads the
 * titles into TitleAdapter, whose onLoaded fills currentAdapter through ItemLoadCallback; the
 * first item's video info returns to onLoaded here, which shows its info and calls startPlayback.
 * The controller's clarity choice arrives in onClaritySelected, which queues the URL on the
 * P2pLoader; onReady feeds the resulting Uri to the VideoView, and onCompletion or onPlayError
 * moves to the next item. currentAdapter holds the list being played, contentAdapter previews the
 * focused title, and clicking a preview row swaps the two.
 */
package tv.fun.foods.pages;

import app.media.DataLoader;
import app.media.DataMap;
import app.media.FoodsRequestLoader;
import app.media.FoodsUtils;
import app.media.ItemProvider;
import app.media.JsonUtil;
import app.media.LogHelper;
import app.media.MediaController;
import app.media.ObjectList;
import app.media.AssetFileCache;
import app.media.P2pLoader;
import app.media.PagedFoodsAdapter;
import app.media.PlayerUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.FocusLinearLayoutManager;
import android.support.v7.widget.OnContentScrollListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.ui.FoodsActivity;
import tv.fun.foods.ui.TopicGroupActivity;
import tv.fun.foods.video.VideoView;
import tv.fun.foods.widget.VideoContainer;
import tv.fun.foods.widget.VideoControllerView;
import tv.fun.foods.widget.VideoMenuContainer;

public class PageFoodsView extends RelativeLayout implements MediaController,
        View.OnClickListener, DataLoader.LoadCallback, VideoView.OnVideoListener, P2pLoader.LoaderCallback,
        VideoMenuContainer.SelectionListener, VideoControllerView.NavigationListener {
    /**
     * Built with this view as its callback, so loader results come back through this view's
     * methods; its startPosition, position and bufferStartMillis fields are read and written here
     * directly.
     */
    public final P2pLoader playController = new P2pLoader(this);
    /**
     * Read from styleable index 0. When true, the description line is filled in, the playing list
     * scrolls to the top on first load, and deliver sets no params or cache keys.
     */
    public final boolean fixedPlayType;
    public TitleAdapter titleAdapter;
    /**
     * Preview list for the focused title, shown over the playing list while focus is on another
     * title; it becomes currentAdapter when one of its rows is clicked.
     */
    public ContentAdapter contentAdapter;
    public FocusLinearLayoutManager titleLayoutManager;
    public RecyclerView titleList;
    public ProgressBar progressBar;
    /**
     * List whose items are being played; playNext, onVerticalKey and onCompletion step through it,
     * and after a swap it is the object that was contentAdapter.
     */
    public ContentAdapter currentAdapter;
    public VideoContainer videoContainer;
    public VideoView videoView;
    public VideoControllerView controllerView;
    public View playerFocusView;
    public View infoContainer;
    public TextView favoriteView;
    public TextView subscribeView;
    /**
     * Shared report fields. level_1 is overwritten with the focused title before each report and
     * then copied. deliver or setPath must set it before reportPlayEvent, onClick or playAndReport
     * run.
     */
    public ContentValues params;
    /**
     * Item whose info is shown and whose video plays; null until the first video info arrives, so
     * startPlayback returns early before then.
     */
    public DataMap currentItem;
    /**
     * Row id of the anchor subscription, or -1 when the current anchor is not subscribed; it
     * decides the subscribe label and which way the button toggles.
     */
    public long subscribeId;
    /**
     * Set to "5" by deliver and setActive; getPlayType turns it into "2" after one report.
     */
    public String playType;
    /**
     * Title-list URL from deliver, kept until the first setActive(true) loads it.
     */
    public String playUrl;
    /**
     * Checked by onPlayDataLoaded and onReady, so results that arrive after the page went inactive
     * do not start playback.
     */
    public boolean active;

    /**
     * Cache keys built by deliver from the page type. With a fixed play type they stay null, so
     * titles load through FoodsRequestLoader.instance and the first title's contents load with no
     * key.
     */
    public String titlesKey;
    public String contentsKey;
    /**
     * Count of play errors in a row; onReady clears it, and so does showing the error.
     */
    public int retryCount;

    public PageFoodsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageFoodsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PageFoodsView);
        fixedPlayType = attributes.getBoolean(0, false);
        attributes.recycle();
    }

    /**
     * With a fixed play type this always reports "4". Otherwise the value is returned before the
     * switch, so only the first report after a "5" is set (in deliver or setActive) carries "5",
     * and later ones carry "2".
     */
    private String getPlayType() {
        if (fixedPlayType) {
            return "4";
        }

        String value = playType;
        if (value.equals("5")) playType = "2";
        return value;
    }

    /**
     * Full screen hides every panel but the video and resumes a paused video through
     * refreshCurrent(true). Leaving full screen shows the playing list only if the focused title
     * is still currentIndex, otherwise the preview list, and then gives focus back to the player
     * focus view.
     */
    private void setFullScreen(boolean fullScreen) {
        Context context = getContext();
        if (context instanceof FoodsActivity) {
            ((FoodsActivity) context).setTitleHidden(fullScreen);
        }

        // VideoControllerView setFullScreen
        controllerView.setFullScreen(fullScreen);

        if (fullScreen) {
            videoContainer.setFullScreen(true);
            titleList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            playerFocusView.setVisibility(View.GONE);
            infoContainer.setVisibility(View.GONE);
            currentAdapter.recyclerView.setVisibility(View.INVISIBLE);
            contentAdapter.recyclerView.setVisibility(View.INVISIBLE);
            currentAdapter.refreshCurrent(true);
        } else {
            videoContainer.setFullScreen(false);
            titleList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            playerFocusView.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.VISIBLE);
            int focusedPosition = titleLayoutManager.getFocusedPosition();
            if (focusedPosition == titleAdapter.currentIndex) {
                currentAdapter.recyclerView.setVisibility(View.VISIBLE);
            } else {
                contentAdapter.recyclerView.setVisibility(View.VISIBLE);
            }
            playerFocusView.requestFocus();
        }
    }

    private void setPlayInfo(DataMap item) {
        // The report goes first because reportPlayEvent reads currentItem and the video position,
        // which must still describe the outgoing item.
        reportPlayEvent("1");

        currentItem = item;

        TextView text = (TextView) infoContainer.findViewById(R.id.foods_video_title);
        String name = JsonUtil.asText(item.entries.get("name"), "");
        text.setText(name);

        // Only pages with a fixed play type fill the description line.
        if (fixedPlayType) {
            text = (TextView) infoContainer.findViewById(R.id.foods_video_desc);
            text.setText(PlayerUtils.formatVideoDesc(item));
        }

        View anchorContainer = infoContainer.findViewById(R.id.foods_video_anchor_container);
        text = (TextView) anchorContainer.findViewById(R.id.foods_video_anchor_name);
        String anchorName = JsonUtil.asText(item.entries.get("anchor_name"), "");
        text.setText(anchorName);
        // The anchor click listener is attached only here, so by the time that click branch runs,
        // currentItem has been set.
        anchorContainer.setOnClickListener(this);
        ImageView image = (ImageView) anchorContainer.findViewById(R.id.foods_video_anchor_icon);
        String iconUrl = JsonUtil.asText(item.entries.get("anchor_icon"), null);
        PlayerUtils.loadImage(iconUrl, R.drawable.ic_anchor_placeholder_small, image);

        infoContainer.setVisibility(VISIBLE);
    }

    /**
     * Receives video info from the PlayerUtils.loadVideoInfo calls that pass this view; the tag is
     * ignored.
     */
    @Override
    public void onLoaded(Object key, DataLoader.LoadRequest request
            , Object tag, Object value) {
        onPlayDataLoaded((DataMap) value);
    }

    /**
     * The payload sits under "data". Playback starts only on an active page; otherwise it waits
     * for setActive or resume.
     */
    public void onPlayDataLoaded(DataMap item) {
        if (item != null) {
            setPlayInfo(item.getMap("data"));
            if (active) {
                startPlayback(0);
            }
        } else {
            // no play data was returned
            onPlayError(-269488146);
        }
    }

    @Override
    public void pause() {
        // Pausing tears the stream down instead of pausing the VideoView, so resume rebuilds it
        // through startPlayback.
        stopPlayback();
    }

    @Override
    public void resume() {
        startPlayback(-1);
    }

    /**
     * When active is true, the play URL from deliver is requested once, then cleared. The cache is
     * keyed by titlesKey when deliver set one.
     */
    @Override
    public void setActive(boolean active) {
        if (playUrl != null && active) {
            DataLoader<String, DataMap> loader = currentAdapter.loader;
            AssetFileCache cache = titlesKey != null ? new AssetFileCache(titlesKey) : null;
            loader.load(playUrl, cache != null ? cache : FoodsRequestLoader.instance, titleAdapter, null);
            playUrl = null;
        }

        this.active = active;
        // Because this reset comes before stopPlayback, the report that stopPlayback sends on
        // deactivation carries "5".
        playType = "5";
        // On first activation currentItem is still null, so startPlayback returns at once;
        // playback then begins from onPlayDataLoaded.
        if (active) startPlayback(0);
        else stopPlayback();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only to leave full screen; otherwise the caller handles it.
        if (videoContainer.isFullScreen()) {
            setFullScreen(false);
            return true;
        }
        return false;
    }

    @Override
    public void focusContent() {
        ViewGroup view = currentAdapter.recyclerView;
        // When the playing list is hidden, the preview list is the visible one, so it takes focus.
        if (view.getVisibility() == View.VISIBLE) view.requestFocus();
        else contentAdapter.recyclerView.requestFocus();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (videoContainer.isFullScreen()) {
            // In full screen the controller sees each key first, and keys it does not handle fall
            // through to normal dispatch.
            if (controllerView.dispatchKeyEvent(event)) return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Stops the video and the loader task and clears progress without sending a report;
     * stopPlayback adds the report.
     */
    public final void resetPlayer() {
        videoView.stopPlayback();
        playController.releaseTask();

        progressBar.setProgress(0);
        controllerView.hideLoadingView();
    }

    public final void stopPlayback() {
        reportPlayEvent("1");
        resetPlayer();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.foods_video_favorite:
                controllerView.toggleFavorite();
                break;

            case R.id.foods_video_subscribe:
                // The button toggles on -1: either delete the stored subscription, or insert one
                // for the current item and keep its id.
                if (subscribeId != -1) {
                    FoodsUtils.deleteSubscriptionById(subscribeId);
                    subscribeId = -1;
                    subscribeView.setText(R.string.subscribe);
                } else {
                    if (currentItem != null) {
                        subscribeId = FoodsUtils.insertSubscription(currentItem);
                        subscribeView.setText(R.string.subscribe_ok);
                    }
                }
                break;

            case R.id.page_foods_player_focus:
                setFullScreen(true);
                break;

            case R.id.foods_video_anchor_container:
                // The focused title is written into the shared params before the anchor page opens
                // with them.
                params.put("level_1", titleAdapter.getFocusedTitle());
                String anchorId = JsonUtil.asText(currentItem.entries.get("anchor_id"), "");
                PlayerUtils.openAnchorDetail(getContext(), anchorId, params, 0);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Action "0" marks a video that played to its end; the list then moves on, wrapping after
        // the last item.
        reportPlayEvent("0");
        currentAdapter.playNext();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the scroll listeners that each deliver call adds.
        currentAdapter.recyclerView.clearOnScrollListeners();
        contentAdapter.recyclerView.clearOnScrollListeners();
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Player errors join onPlayError's retry path with their extra code.
        onPlayError(extra);
        return true;
    }

    /**
     * Views are looked up once here; deliver, setActive and every callback assume these fields
     * exist.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        titleList = (RecyclerView) findViewById(R.id.page_foods_title);
        titleAdapter = new TitleAdapter(titleList);
        titleLayoutManager = new FocusLinearLayoutManager(context);
        titleList.setLayoutManager(titleLayoutManager);

        contentAdapter = new ContentAdapter();
        RecyclerView content = (RecyclerView) findViewById(R.id.page_foods_content);
        // Both content lists run without an item animator and with a fixed size; rows are redrawn
        // in place through notifyItemChanged whenever @state changes.
        content.setItemAnimator(null);
        content.setHasFixedSize(true);
        content.setAdapter(contentAdapter);
        content.setLayoutManager(new FocusLinearLayoutManager(context));

        currentAdapter = new ContentAdapter();
        RecyclerView current = (RecyclerView) findViewById(R.id.page_foods_current_content);
        current.setItemAnimator(null);
        current.setHasFixedSize(true);
        current.setAdapter(currentAdapter);
        current.setLayoutManager(new FocusLinearLayoutManager(context));

        videoContainer = (VideoContainer) findViewById(R.id.foods_video_container);
        progressBar = (ProgressBar) videoContainer.findViewById(R.id.foods_video_progress);
        videoView = (VideoView) videoContainer.findViewById(R.id.page_foods_player);
        controllerView = (VideoControllerView) videoContainer.findViewById(R.id.page_foods_controller);
        controllerView.setup(videoView, this, this, false);
        videoView.setOnVideoListener(this);

        playerFocusView = findViewById(R.id.page_foods_player_focus);
        playerFocusView.setOnClickListener(this);

        infoContainer = findViewById(R.id.foods_video_favorite_container);
        favoriteView = (TextView) infoContainer.findViewById(R.id.foods_video_favorite);
        favoriteView.setTypeface(FoodsModule.instance.iconFont);
        favoriteView.setOnClickListener(this);
        subscribeView = (TextView) infoContainer.findViewById(R.id.foods_video_subscribe);
        subscribeView.setTypeface(FoodsModule.instance.iconFont);
        subscribeView.setOnClickListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The duration in milliseconds becomes the progress bar's maximum, so onProgress can set
        // progress straight from getCurrentPosition. For example, a 90000 ms clip at 45000 ms
        // fills half the bar.
        int duration = mediaPlayer.getDuration();
        progressBar.setMax(duration);
        playController.startPlayback(duration);
        FoodsUtils.submitTask(currentItem);
        controllerView.updateTotalTime(duration);
        // A successful start reports buffer statistics with true; onPlayError reports them with
        // false.
        playController.reportBufferStatistics(currentItem, true);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        controllerView.startAutoHide();
    }

    @Override
    public void deliver(DataLoader<String, DataMap> loader, DataMap value) {
        playType = "5";

        // A missing url gives "", and setActive still passes that to the loader because it only
        // tests for null.
        playUrl = JsonUtil.asText(value.entries.get("url"), "");
        // Default title index from the payload; TitleAdapter.onLoaded bounds it once the titles
        // are known.
        titleAdapter.currentIndex = JsonUtil.asInt(value.entries.get("@default_index"), 0);

        // Both lists share the delivered loader, which playItem and ItemLoadCallback also use to
        // fetch video info.
        currentAdapter.loader = loader;
        // Each call adds one more listener; onDetachedFromWindow clears them.
        currentAdapter.recyclerView.addOnScrollListener(new OnContentScrollListener());

        contentAdapter.loader = loader;
        contentAdapter.recyclerView.addOnScrollListener(new OnContentScrollListener());

        if (!fixedPlayType) {
            params = new ContentValues();
            params.put("is_hp", JsonUtil.asText(value.entries.get("name"), ""));

            String type = JsonUtil.asText(value.entries.get("type"), "");
            // For type "soup" the keys are "page_soup_titles" and "page_soup_contents".
            titlesKey = "page_" + type + "_titles";
            contentsKey = "page_" + type + "_contents";
        }
    }

    public final void reportPlayEvent(String action) {
        // No report is sent when the focused title has no name. getPlayType is called only when a
        // report goes out, so a skipped report does not use up the "5".
        String title = titleAdapter.getFocusedTitle();
        if (title != null) {
            params.put("level_1", title);
            ContentValues values = new ContentValues(params);
            playController.reportPlayStatistics(currentItem, values, getPlayType(), videoView.getCurrentPosition(), action);
        }
    }

    @Override
    public void onClaritySelected(int position, String url, boolean looping) {
        // An empty URL is treated like missing play data and uses the same error code.
        if (TextUtils.isEmpty(url)) {
            onPlayError(-269488146);
        } else {
            int seekPosition = -1;
            // A looping switch passes the current position to addTask so playback can continue
            // there. Otherwise it passes -1 and stamps the loader's start time; onReady seeks only
            // when playController.startPosition is not -1.
            if (looping) {
                seekPosition = videoView.getCurrentPosition();
            } else {
                playController.bufferStartMillis = System.currentTimeMillis();
            }
            controllerView.showLoading();
            progressBar.setProgress(0);
            playController.addTask(url, seekPosition);
        }
    }

    @Override
    public void onReady(Uri uri) {
        retryCount = 0;
        // Any earlier stream is stopped before the new Uri is set.
        videoView.stopPlayback();
        // If the page went inactive while the loader worked, the Uri is dropped and the player is
        // reset.
        if (active) {
            videoView.setVideoURI(uri);
            videoView.setLooping(controllerView.isPlayOrderLooping());
            int seekPosition = playController.startPosition;
            // The pending seek is used once, then set back to -1.
            if (seekPosition != -1) {
                videoView.seekTo(seekPosition);
                playController.startPosition = -1;
            }
        } else {
            resetPlayer();
        }
    }

    @Override
    public void onPlayError(int extra) {
        resetPlayer();
        playController.reportBufferStatistics(currentItem, false);
        // Counting from 0, each of the first three errors in a row moves on to the next item
        // (count 1, 2, 3). The fourth finds 3 > 2, shows the error and resets the count.
        if (retryCount > 2) {
            retryCount = 0;
            controllerView.showError(extra);
        } else {
            retryCount += 1;
            currentAdapter.playNext();
        }
    }

    @Override
    public void onProgress(int speed, int progress) {
        controllerView.updateDownloadProgress(speed, progress);
        progressBar.setProgress(videoView.getCurrentPosition());
    }

    @Override
    public void onFavoriteChanged(boolean isFavored) {
        favoriteView.setText(isFavored ? R.string.favorite_ok : R.string.menu_favorite);
    }

    public final void startPlayback(int clarity) {
        if (currentItem == null) {
            return;
        }
        // -1 keeps the clarity currently chosen in the controller
        if (clarity == -1) {
            clarity = controllerView.getClarity();
        } else {
            // An explicit clarity means a fresh start, so looping is turned off.
            controllerView.setLooping(false);
        }
        currentAdapter.refreshCurrent(false);
        controllerView.bindMedia(currentItem, clarity);
        // The subscription is looked up by anchor_id on each start, so the label follows the
        // anchor of currentItem.
        subscribeId = FoodsUtils.findSubscriptionId(JsonUtil.asText(currentItem.entries.get("anchor_id"), ""));
        subscribeView.setText(subscribeId != -1 ? R.string.subscribe_ok : R.string.subscribe);
    }

    @Override
    public void onVerticalKey(boolean isDown) {
        // Down moves forward through playNext. Up steps back and wraps: with 5 items and
        // playingIndex 0 it plays index 4.
        if (isDown) currentAdapter.playNext();
        else {
            ContentAdapter adapter = currentAdapter;
            if (adapter.itemCount > 0) {
                adapter.playItem(adapter.playingIndex > 0 ? adapter.playingIndex - 1 : adapter.itemCount - 1);
            }
        }
    }

    /**
     * Replaces the shared params that reports and clicks write level_1 into; needed where deliver
     * does not create them.
     */
    public final void setPath(ContentValues params) {
        this.params = params;
    }

    /**
     * Title row adapter. currentIndex is the title whose list sits in currentAdapter; moving focus
     * only schedules a preview load into contentAdapter.
     */
    public final class TitleAdapter extends app.media.TitleAdapter {
        /**
         * Latest scheduled preview load, cancelled when focus moves again before it runs.
         */
        public LoadContentTask pendingLoad;
        public int currentIndex;

        public TitleAdapter(RecyclerView view) {
            super(view);
        }

        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request
                , Object tag, Object value) {
            DataMap result = (DataMap) value;
            ObjectList titleArray = JsonUtil.getArray(result, "data");

            // fall back to data.items when data is not a list
            if (titleArray == null) {
                DataMap map = JsonUtil.getObject(result, "data");
                titleArray = JsonUtil.getArray(map, "items");
            }

            Context context = PageFoodsView.this.getContext();
            // A TopicGroupActivity host gets the result even when no title list was found.
            if (context instanceof TopicGroupActivity) {
                ((TopicGroupActivity) context).showResult(titleArray);
            }

            if (titleArray != null) {
                // For example, @default_index 7 with 5 titles is bounded to 4.
                currentIndex = FoodsUtils.clamp(currentIndex, 0, titleArray.size() - 1);
                Log.i("PageFoodsView", LogHelper.newBuilder("The current position = ")
                        .append(currentIndex).toString());

                titleLayoutManager.setFocusedPosition(currentIndex);
                setData(titleArray, currentIndex);
                // The playing list loads for currentIndex, and ItemLoadCallback starts its first
                // item.
                currentAdapter.load(getUrl(currentIndex), getContentKey(), new ItemLoadCallback());
            }
        }

        /**
         * Null when the focused title has no name; reports and click params use it as level_1.
         */
        public final String getFocusedTitle() {
            return JsonUtil.getString(data.getMapAt(titleLayoutManager.getFocusedPosition()), "name", null);
        }

        /**
         * Only the first title's contents load under contentsKey; the other titles load with no
         * key.
         */
        public final String getContentKey() {
            return titleLayoutManager.getFocusedPosition() == 0 ? contentsKey : null;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                int previousPosition = titleLayoutManager.getFocusedPosition();
                int currentPosition = titleLayoutManager.setFocusedChild(view);
                // Only a real move of focus re-marks the titles and schedules a load.
                if (previousPosition != currentPosition) {
                    setSelected(currentPosition, true);
                    setSelected(previousPosition, false);
                    String url = getUrl(currentPosition);
                    if (!TextUtils.isEmpty(url)) {
                        // Cancelling by flag and by removeCallbacks both turns a stale task into a
                        // no-op, so crossing three titles within 500 ms loads only the last one.
                        if (pendingLoad != null) {
                            pendingLoad.cancelled = true;
                            removeCallbacks(pendingLoad);
                        }
                        pendingLoad = new LoadContentTask(url, currentPosition);
                        postDelayed(pendingLoad, 500);
                    }
                }
            }
        }
    }

    /**
     * Delayed preview load for one title. It is also its own load callback, so the result goes
     * into contentAdapter.
     */
    public final class LoadContentTask implements Runnable, DataLoader.LoadCallback {
        public final String url;
        public final int position;
        public boolean cancelled;

        public LoadContentTask(String url, int pos) {
            this.url = url;
            position = pos;
        }

        /**
         * The playing list is hidden while the preview fills. loadSection skips the pending-play
         * step, so loading a preview never starts a video.
         */
        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request
                , Object tag, Object value) {
            currentAdapter.recyclerView.setVisibility(View.INVISIBLE);
            contentAdapter.loadSection((String) key, request, tag, (DataMap) value);
            contentAdapter.recyclerView.setVisibility(View.VISIBLE);
        }

        @Override
        public void run() {
            if (cancelled) return;

            // A title other than currentIndex loads its preview with focus at the top. Returning
            // to currentIndex shows the playing list again without reloading.
            if (titleAdapter.currentIndex != position) {
                Log.i("PageFoodsView", LogHelper.newBuilder("Load data for content adapter pos = ")
                        .append(position).toString());

                FocusLinearLayoutManager manager = (FocusLinearLayoutManager)contentAdapter.recyclerView.getLayoutManager();
                manager.setFocusedPosition(0);
                contentAdapter.load(url,
                        titleLayoutManager.getFocusedPosition() == 0 ? contentsKey : null, this);
            } else {
                Log.i("PageFoodsView", LogHelper.newBuilder("Restore the current adapter pos = ")
                        .append(position).toString());
                contentAdapter.recyclerView.setVisibility(View.INVISIBLE);
                currentAdapter.recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public final class ContentAdapter extends PagedFoodsAdapter
            implements View.OnFocusChangeListener, View.OnClickListener {
        /**
         * Index of the item last asked to play; it is kept even while that item is not loaded yet.
         */
        public int playingIndex;
        /**
         * Set when playItem targets an item whose page has not loaded; the next onLoaded plays it.
         */
        public boolean pendingPlay;

        public ContentAdapter() {
            super(10, 48, 48, 4);
        }

        @Override
        public void onLoaded(String key, DataLoader.LoadRequest request
                , Object tag, DataMap value) {
            // The page is stored first so that playItem can find the item it was waiting for.
            super.onLoaded(key, request, tag, value);
            if (pendingPlay) {
                pendingPlay = false;
                Log.i("PageFoodsView", LogHelper.newBuilder("newItem load OK, newPos = ")
                        .append(playingIndex)
                        .append(", play video").toString());
                playItem(playingIndex);
            }
        }

        /**
         * Stores a loaded page without the pending-play step; used for the first load and for
         * previews.
         */
        public final void loadSection(String key, DataLoader.LoadRequest<String, DataMap> request
                , Object tag, DataMap value) {
            super.onLoaded(key, request, tag, value);
        }

        public final void playNext() {
            if (itemCount > 0) {
                // Wraps to 0 after the last item: with 5 items, index 4 goes to 0.
                playItem((playingIndex + 1) % itemCount);
            }
        }

        public final DataMap playItem(int position) {
            // The old row is reset and redrawn before playingIndex moves.
            DataMap oldItem = (DataMap) peekItem(playingIndex);
            if (oldItem != null) {
                oldItem.entries.put("@state", 0);
                notifyItemChanged(playingIndex);
            }

            playingIndex = position;

            DataMap newItem = (DataMap) peekItem(position);
            if (newItem == null) {
                // When the item is not loaded, the index is kept and playback waits for its page.
                pendingPlay = true;
                Log.i("PageFoodsView", "newItem = null, newPos = " + position + ", play delay");
            } else {
                newItem.entries.put("@state", 1);
                notifyItemChanged(position);

                playController.position = position;

                FocusLinearLayoutManager manager = (FocusLinearLayoutManager)recyclerView.getLayoutManager();
                manager.requestItemFocus(position, 8);

                // The video info for media_id comes back to PageFoodsView.onLoaded, which shows it
                // and starts playback.
                String mediaId = JsonUtil.asText(newItem.entries.get("media_id"), "");
                PlayerUtils.loadVideoInfo(loader, mediaId, PageFoodsView.this, null);
            }

            return newItem;
        }

        /**
         * Plays the item and, if it was loaded, reports the click with its media_id as content_id.
         */
        public final void playAndReport(int position) {
            DataMap item = playItem(position);
            if (item != null) {
                params.put("level_1", titleAdapter.getFocusedTitle());
                ContentValues values = new ContentValues(params);
                values.put("content_id", JsonUtil.asText(item.entries.get("media_id"), ""));
                FoodsUtils.reportFoodClick(values, "2", position);
            }
        }

        /**
         * Marks currentAdapter's playing item as playing and redraws its row; with restart it also
         * resumes a stopped video, as entering full screen does.
         */
        public final void refreshCurrent(boolean restart) {
            DataMap item = (DataMap) currentAdapter.getItem(playingIndex);
            if (item != null) {
                if (restart && !videoView.isPlaying()) videoView.start();
                item.entries.put("@state", 1);
                notifyItemChanged(playingIndex);
            }
        }

        @Override
        public void onClick(View view) {
            // Play video
            int pos = currentAdapter.recyclerView.getChildAdapterPosition(view);
            // Clicks on rows that no longer have an adapter position are ignored.
            if (pos == RecyclerView.NO_POSITION) return;

            int focusedPosition = titleLayoutManager.getFocusedPosition();
            // A click under a title other than currentIndex makes that title current and swaps the
            // two adapters before playing.
            if (titleAdapter.currentIndex != focusedPosition) {
                titleAdapter.currentIndex = focusedPosition;

                ContentAdapter temp = currentAdapter;
                currentAdapter = contentAdapter;
                contentAdapter = temp;

                playAndReport(pos);
                Log.i("PageFoodsView", "Swap the current and content adapter pos = " + pos);
                return;
            }

            // A different row in the same list plays that row.
            if (currentAdapter.playingIndex != pos) {
                playAndReport(pos);
                return;
            }

            // The same row again toggles pause and play, storing 2 or 1 in @state.
            DataMap item = (DataMap) currentAdapter.getItem(playingIndex);
            if (item != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    item.entries.put("@state", 2);
                } else {
                    videoView.start();
                    item.entries.put("@state", 1);
                }
                notifyItemChanged(playingIndex);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                FocusLinearLayoutManager manager = (FocusLinearLayoutManager)recyclerView.getLayoutManager();
                manager.setFocusedChild(view);
            }
        }

        @Override
        public ItemProvider<DataMap> createPage(int page, int startIndex, int size) {
            // Only page 0 of the first title uses contentsKey. Pages arrive later in this
            // adapter's onLoaded, so the method returns null.
            loadPage(page, page == 0 && titleLayoutManager.getFocusedPosition() == 0
                    ? contentsKey : null, this);
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.page_foods_content_item, parent, false);
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return new ContentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ContentViewHolder vh = (ContentViewHolder) holder;
            DataMap item = (DataMap) peekItem(position);
            // The item is null while its page is still loading, so the image URL is null then.
            String imageUrl = item != null ? JsonUtil.asText(item.entries.get("img"), null) : null;

            PlayerUtils.bindPlayingState(vh.itemView, vh.titleView, item);
            PlayerUtils.loadImageSized(imageUrl, R.xml.video_params, R.drawable.ic_placeholder_small, vh.imageView);
        }
    }

    public static final class ContentViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView titleView;

        public ContentViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    /**
     * Handles the first load of the playing list: stores the page, marks item 0 playing and
     * requests its video info, which leads to onLoaded here and then to startPlayback.
     */
    public final class ItemLoadCallback implements DataLoader.LoadCallback {
        @Override
        public void onLoaded(Object key, DataLoader.LoadRequest request
                , Object tag, Object value) {
            currentAdapter.loadSection((String) key, request, tag, (DataMap) value);
            DataMap item = (DataMap) currentAdapter.getItem(0);
            if (item != null) {
                // Pages with a fixed play type also scroll back to the top.
                if (fixedPlayType) currentAdapter.scrollToPositionSafely(0);
                item.entries.put("@state", 1);
                String mediaId = JsonUtil.asText(item.entries.get("media_id"), "");
                PlayerUtils.loadVideoInfo(currentAdapter.loader, mediaId, PageFoodsView.this, true);
            }
        }
    }
}
